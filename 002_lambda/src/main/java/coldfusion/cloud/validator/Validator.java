package coldfusion.cloud.validator;

/**
 * A rule a setting's value must follow.
 */
public interface Validator {

	/** Throws FieldValidationFailedException when the value breaks the rule. */
	void validate(Object value);
}
