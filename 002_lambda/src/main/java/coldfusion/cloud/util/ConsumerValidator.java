package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * One setting: the validators its value must pass (may be null) and the consumer that puts the value into
 * the object being filled.
 */
public class ConsumerValidator<T> {

	final BiConsumer<T, Object> consumer;
	final List<Validator> validators;

	public ConsumerValidator(BiConsumer<T, Object> consumer, List<Validator> validators) {
		this.consumer = consumer;
		this.validators = validators;
	}
}
