package coldfusion.aws.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.aws.lambda.client.LambdaServiceConfigMetadata;
import coldfusion.aws.lambda.client.metadata.AWSClientOverrideConfigMetadata;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;

/**
 * The rules by which a CFML struct fills a configuration: keys, validation, and the conversion of values.
 */
class LambdaConfigRulesTest {

	@Test
	void keysMatchWithoutCaseUnknownOnesAreLeftAndValidatorsRunFirst() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("APICALLTIMEOUT", "PT5S");
		values.put("noSuchSetting", "x");
		ClientOverrideConfiguration.Builder builder = ClientOverrideConfiguration.builder();
		ValidatorFiller.INSTANCE.fillObject(builder, values, AWSClientOverrideConfigMetadata.getInstance().getConsumerMap());
		assertEquals(Duration.ofSeconds(5), builder.build().apiCallTimeout().get());

		Struct struct = new Struct();
		struct.put("serviceName", "lambda");
		// the consumer's CloudServiceName.valueOf would throw IllegalArgumentException: the validator came first
		assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(
				new CFLambdaServiceConfig(), struct, LambdaServiceConfigMetadata.getInstance().getConsumerMap()));
	}
}
