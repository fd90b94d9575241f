/*
 * Rejects any value missing from the allowed set, naming the field and listing the allowed values
 * in the message.
 */
package coldfusion.cloud.validator;

import java.util.Set;

/**
 * Accepts only one of a set of names.
 */
public class EnumValidator implements Validator {

	private final Set<String> allowed;
	private final String field;

	public EnumValidator(Set<String> allowed, String field) {
		this.allowed = allowed;
		this.field = field;
	}

	@Override
	public void validate(Object value) {
		// Null always fails. Any other value is matched by its toString, through the set's own
		// contains.
		if (value == null || !allowed.contains(value.toString()))
			throw new FieldValidationFailedException(
					"Incorrect value for " + field + " : " + value + ". Allowed values are " + allowed, null);
	}
}
