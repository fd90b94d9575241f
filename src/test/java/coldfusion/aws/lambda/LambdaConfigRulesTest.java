package coldfusion.aws.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.aws.lambda.client.LambdaServiceConfigMetadata;
import coldfusion.aws.lambda.client.metadata.AWSClientOverrideConfigMetadata;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;
import software.amazon.awssdk.services.lambda.model.VpcConfigResponse;

/**
 * The rules by which a CFML struct fills a configuration: keys, validation, and the conversion of values;
 * and the struct a listed function's configuration becomes.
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

	@Test
	void aListedFunctionKeepsItsVpcConfig() {
		FunctionConfiguration config = FunctionConfiguration.builder().functionName("f")
				.vpcConfig(VpcConfigResponse.builder().vpcId("vpc-1").subnetIds("subnet-1").build()).build();
		Struct vpc = (Struct) ((Struct) LambdaResponseUtil.getListResults(List.of(config)).get(0)).get("vpcConfig");
		assertEquals("vpc-1", vpc.get("vpcId"));
		assertEquals("subnet-1", ((Array) vpc.get("subnetIds")).get(0));
	}
}
