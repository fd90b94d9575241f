/*
 * Wraps one AWS SDK LambdaClient, built once in the constructor from a credential and a service
 * config, and exposes invoke and list-functions calls that take and return ColdFusion Struct and
 * Array values. Each overload without options delegates with null. Options are read from the
 * struct by fixed keys and copied onto the SDK request builder only when present, so a missing key
 * leaves the SDK default. Every exception raised inside a call, including a wrong option type, is
 * rethrown as LambdaServiceException carrying only the original message.
 */
package coldfusion.aws.lambda.client;

import coldfusion.aws.lambda.LambdaResponseUtil;
import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.serverless.LambdaException;

import java.util.List;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.LambdaClientBuilder;
import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;
import software.amazon.awssdk.services.lambda.model.ListFunctionsRequest;
import software.amazon.awssdk.services.lambda.model.ListFunctionsResponse;

/**
 * Lambda SDK Client Impl calls Amazon Lambda SDK to interact with Amazon Lambda
 * AWS SDK Client can be created again with different parameters
 */
public class CFLambdaClientImpl implements CFLambdaClient {
    private Logger logger = CFLogs.SERVER_LOG;
    /**
     * Built once in the constructor and reused for every call on this instance.
     */
    LambdaClient lambdaClient;
    LambdaClientBuilder lambdaClientBuilder;
    private TagAttributeList tagAttributeList;
    String credentialRegion;
    //response struct fields
    private static final String RESPONSE_STATUS_CODE = "statusCode";
    /**
     * Key names for the struct returned by InvokeFunction; callers must read results with these
     * exact strings.
     */
    private static final String ERROR_FIELD = "errorField";
    private static final String LOG_RESULT = "logResult";
    private static final String PAYLOAD = "payload";
    private static final String EXECUTED_VERSION_FIELD = "executedVersionField";

    /**
     * Constructor for LambdaClient
     * @param credential - AWS credential
     * @param config - Lambda service configuration
     */
	public CFLambdaClientImpl(AWSCredential credential, CFLambdaServiceConfig config) {
        logger.debug("creating lambda client");
        lambdaClientBuilder = LambdaClient.builder();
        lambdaClientBuilder.credentialsProvider(LambdaUtil.getAWSCredential(credential));
        // The region comes from the credential, so one instance talks to a single region.
        lambdaClientBuilder.region(Region.of(credential.getRegion()));
        lambdaClientBuilder.httpClient(ApacheHttpClient.builder().build());
        // Runs after credentials, region and HTTP client are set, so if it sets any of those same
        // builder properties, its value replaces the ones set above.
        LambdaUtil.configureLambdaClientBuilder(lambdaClientBuilder, config);
        lambdaClient = (LambdaClient)lambdaClientBuilder.build();
        tagAttributeList = new TagAttributeList("service", CloudServiceName.LAMBDA.name());
        credentialRegion = credential.getRegion();
	}

    @Override
    public Struct InvokeFunction(String functionName) {
        // Null options yield a request carrying only the function name.
        return InvokeFunction(functionName, null);
    }

    @Override
    public Struct InvokeFunction(String functionName, Struct requestOptions) {
        // A fresh request builder and response struct are made per call, so concurrent calls share
        // only the client.
        try {
            Struct responseStruct = new Struct();
            InvokeResponse res = null;
            InvokeRequest.Builder requestBuilder = InvokeRequest.builder().functionName(functionName);
            if(requestOptions != null){
                // A String payload is sent as is and a Struct is serialized to JSON text; any
                // other type is skipped and no payload is sent.
                Object payload = requestOptions.get("payload");
                if(payload != null){
                    String payload_string = null;
                    if(payload instanceof String){
                        payload_string = (String) payload;
                    }else if(payload instanceof Struct) {
                        payload_string = JSONUtils.serializeJSON(payload);
                    }
                    if(payload_string != null){
                        requestBuilder.payload(SdkBytes.fromUtf8String(payload_string));
                    }
                }
                // Each option value is cast to String, so a non-String value throws
                // ClassCastException, which the catch below turns into LambdaServiceException.
                String invocationType = (String)requestOptions.get("invocationType");
                if (invocationType != null) {
                    requestBuilder.invocationType(invocationType);
                }
                String logType = (String)requestOptions.get("logType");
                if (logType != null) {
                    requestBuilder.logType(logType);
                }
                String clientContext = (String)requestOptions.get("clientContext");
                if(clientContext != null){
                    requestBuilder.clientContext(clientContext);
                }
                String qualifier = (String)requestOptions.get("qualifier");
                if(qualifier != null){
                    requestBuilder.qualifier(qualifier);
                }
            }
            res = lambdaClient.invoke(requestBuilder.build());
            // Only statusCode is always set; the other keys appear only when the response holds
            // that field, so callers must check for them first.
            responseStruct.put(RESPONSE_STATUS_CODE, res.statusCode());
            if(res.payload() != null){
                // The payload bytes are decoded as UTF-8 text and are not parsed back into a
                // Struct.
                responseStruct.put(PAYLOAD, res.payload().asUtf8String());
            }
            if(res.functionError() != null) {
                responseStruct.put(ERROR_FIELD, res.functionError());
            }
            if(res.logResult() != null) {
                responseStruct.put(LOG_RESULT, res.logResult());
            }
            if (res.executedVersion() != null) {
                responseStruct.put(EXECUTED_VERSION_FIELD, res.executedVersion());
            }
            return responseStruct;
        } catch (Exception e) {
            // Only the exception message is carried over to the caller.
            throw new LambdaException.LambdaServiceException(e.getMessage());
        }
    }

    @Override
    public Array ListFunctions() {
        // With null params no maxItems is set, so the page size is whatever the service uses by
        // default.
        return ListFunctions(null);
    }

    @Override
    public Array ListFunctions(Struct params) {
        try {
            ListFunctionsResponse functionResult = null;
            ListFunctionsRequest.Builder listFunctionsRequestBuilder = ListFunctionsRequest.builder();
            if(params != null) {
                String masterRegion = (String)params.get("masterRegion");
                if(masterRegion != null) {
                    // Setting masterRegion also sets functionVersion to ALL, but a functionVersion
                    // option below replaces it, since the builder keeps the last value.
                    listFunctionsRequestBuilder.masterRegion(masterRegion);
                    listFunctionsRequestBuilder.functionVersion("ALL");
                }
                String functionVersion = (String)params.get("functionVersion");
                if(functionVersion != null) {
                    listFunctionsRequestBuilder.functionVersion(functionVersion);
                }
                String marker = (String)params.get("marker");
                if(marker != null) {
                    listFunctionsRequestBuilder.marker(marker);
                }
                // The default of 10 applies only when params is given; for example, params holding
                // just a marker lists at most 10 functions. A non-Integer value fails the cast and
                // becomes LambdaServiceException.
                int maxItems = params.get("maxItems") != null ? (Integer) params.get("maxItems") : 10;
                listFunctionsRequestBuilder.maxItems(maxItems);
            }
            functionResult = lambdaClient.listFunctions(listFunctionsRequestBuilder.build());
            // Only this page of functions is converted; the response's next marker is not
            // returned, so a caller cannot read it here to fetch the following page.
            List<FunctionConfiguration> list = functionResult.functions();
            Array result = LambdaResponseUtil.getListResults(list);
            return result;
        } catch (Exception e) {
            throw new LambdaException.LambdaServiceException(e.getMessage());
        }
    }
}
