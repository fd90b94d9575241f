package coldfusion.aws.lambda.producer;

import coldfusion.aws.lambda.client.CFLambdaClient;
import coldfusion.aws.lambda.client.CFLambdaClientImpl;
import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.aws.config.AWSServiceConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Producer of CFLambdaClientImpl
 * Client will be created only if there is change in credential / config
 */
public class LambdaProducer implements CloudServiceProducer<AWSCredential, AWSServiceConfig> {
    private static Map<String, CFLambdaClient> aliasTolambdaClient = new HashMap<>();
    /**
     * @param credential - ColdFusion AWS Cloud Credentials
     * @param serviceConfig - Service Configuration
     * @return Handle to service client
     */
	public CloudService getServiceHandle(AWSCredential credential, AWSServiceConfig serviceConfig) {
        CFLambdaServiceConfig config = (CFLambdaServiceConfig)serviceConfig;
        String id = credential.hashCode()+"-"+config.hashCode();
		CFLambdaClient lambdaClient = aliasTolambdaClient.get(id);
        if(lambdaClient == null) {
            lambdaClient = new CFLambdaClientImpl(credential, config);
            aliasTolambdaClient.put(id, lambdaClient);
        }
		return lambdaClient;
	}
}
