package coldfusion.osgi.services;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The AWS Lambda bundle's service: the producer of Lambda clients and the configuration they are built with.
 */
public interface AwsLambdaService {

	CloudServiceProducer getLambdaProducer();

	AbstractCloudConfig getLambdaServiceConfig(Struct struct);
}
