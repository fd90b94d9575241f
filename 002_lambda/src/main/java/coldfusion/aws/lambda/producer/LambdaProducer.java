/*
 * Hands out Lambda client handles to the cloud service layer, reusing one client for each
 * credential and config pair from a shared static cache. The region is checked first, then the
 * config is cast to the Lambda type, and lookup and creation happen under a lock on the cache map.
 */
package coldfusion.aws.lambda.producer;

import coldfusion.aws.lambda.client.CFLambdaClient;
import coldfusion.aws.lambda.client.CFLambdaClientImpl;
import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.aws.config.AWSServiceConfig;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.util.RB;

import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.utils.StringUtils;

public class LambdaProducer implements CloudServiceProducer<AWSCredential, AWSServiceConfig> {
    // Clients cached per credential/config pair, keyed by their hash codes
    private static Map<String, CFLambdaClient> aliasTolambdaClient = new HashMap<>();

    @Override
    public CloudService getServiceHandle(AWSCredential credential, AWSServiceConfig serviceConfig) {
        if (StringUtils.isBlank(credential.getRegion())) {
            // A blank region fails here, before any client is built or cached.
            throw new ValidationException(RB.getString(VendorCredentialService.class, "AWSRegionNotFound"));
        }
        // Any config that is not a CFLambdaServiceConfig throws ClassCastException here.
        CFLambdaServiceConfig config = (CFLambdaServiceConfig) serviceConfig;
        // Hash codes 12 and 34 give key "12-34"; any pairs with equal hash codes share one entry.
        String id = credential.hashCode() + "-" + config.hashCode();
        CFLambdaClient lambdaClient;
        // The lock makes the check and the put one step, so concurrent callers never build two
        // clients for one key.
        synchronized (aliasTolambdaClient) {
            lambdaClient = aliasTolambdaClient.get(id);

            if (lambdaClient == null) {
                lambdaClient = new CFLambdaClientImpl(credential, config);
                aliasTolambdaClient.put(id, lambdaClient);
            }
        }
        return lambdaClient;
    }
}
