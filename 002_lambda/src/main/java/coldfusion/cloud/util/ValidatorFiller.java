package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.Map;

/**
 * Fills an object from a CFML struct: for each key of the struct that the consumer map knows, the value is
 * validated, then handed to the key's consumer. Keys the map does not know are left alone.
 */
public enum ValidatorFiller {
	INSTANCE;

	public <T> void fillObject(T object, Map<String, ?> values, ConsumerMap<T> consumerMap) {
		if (values == null)
			return;
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			ConsumerValidator<T> setting = consumerMap.get(entry.getKey());
			if (setting == null)
				continue;
			if (setting.validators != null) {
				for (Validator validator : setting.validators)
					validator.validate(entry.getValue());
			}
			setting.consumer.accept(object, entry.getValue());
		}
	}
}
