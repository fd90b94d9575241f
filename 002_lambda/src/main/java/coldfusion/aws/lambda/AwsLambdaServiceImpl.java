/*
 * Serves the Lambda OSGi service: it hands out a new LambdaProducer on each call and turns a
 * config struct into a CFLambdaServiceConfig.
 */
package coldfusion.aws.lambda;

import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.aws.lambda.client.LambdaServiceConfigMetadata;
import coldfusion.aws.lambda.producer.LambdaProducer;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.runtime.Struct;

public class AwsLambdaServiceImpl implements AwsLambdaService{

	 
	@Override
	public CloudServiceProducer getLambdaProducer() {
		 return new LambdaProducer();
	}

	@Override
	public AbstractCloudConfig getLambdaServiceConfig(Struct struct) {
		CFLambdaServiceConfig lambdaConfig = new CFLambdaServiceConfig();
        // Each struct key is applied through its matching consumer in LambdaServiceConfigMetadata;
        // for example, httpClientConfig sets the HTTP client builder.
        ValidatorFiller.INSTANCE.fillObject(lambdaConfig, struct, LambdaServiceConfigMetadata.getInstance().getConsumerMap());
        return lambdaConfig;
	}

}
