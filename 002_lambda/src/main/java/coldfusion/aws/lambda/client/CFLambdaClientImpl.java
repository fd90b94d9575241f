package coldfusion.aws.lambda.client;

import coldfusion.aws.lambda.LambdaResponseUtil;
import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.util.FieldTypecastUtil;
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
import software.amazon.awssdk.utils.StringUtils;

public class CFLambdaClientImpl implements CFLambdaClient{

	private Logger logger = CFLogs.SERVER_LOG;
	LambdaClient lambdaClient = null;
	LambdaClientBuilder lambdaClientBuilder = LambdaClient.builder();
	private TagAttributeList tagAttributeList;
	String credentialRegion;

	private static final String RESPONSE_STATUS_CODE = "statusCode";
	private static final String ERROR_FIELD = "errorField";
	private static final String LOG_RESULT = "logResult";
	private static final String PAYLOAD = "payload";
	private static final String EXECUTED_VERSION_FIELD = "executedVersionField";


	public CFLambdaClientImpl(AWSCredential credential, CFLambdaServiceConfig config) {
		logger.debug("creating lambda client");
		if (StringUtils.isNotBlank(credential.getAccessKeyId())) {
			lambdaClientBuilder.credentialsProvider(LambdaUtil.getAWSCredential(credential));
		}
		if (StringUtils.isNotBlank(credential.getRegion())) {
			lambdaClientBuilder.region(Region.of(credential.getRegion()));
		}
		if (config == null || config.getHttpClientBuilder() == null) {
			lambdaClientBuilder.httpClient(ApacheHttpClient.builder().build());
		}
		LambdaUtil.configureLambdaClientBuilder(lambdaClientBuilder, config);
		lambdaClient = lambdaClientBuilder.build();
		tagAttributeList = new TagAttributeList("service", CloudServiceName.LAMBDA.name());
		credentialRegion = credential.getRegion();
	}
	
	@Override
	public Struct InvokeFunction(String functionName) {
		return InvokeFunction(functionName, null);
	}

	@Override
	public Struct InvokeFunction(String functionName, Struct onlyOneArgument) {
		try {
			Struct responseStruct = new Struct();
			InvokeResponse res=null;
			InvokeRequest.Builder requestBuilder = InvokeRequest.builder().functionName(functionName);
			if (onlyOneArgument != null) {
				Object payload = onlyOneArgument.get("payload");
				if (payload != null) {
					String payloadString = null;
					if (payload instanceof String) {
						payloadString = (String) payload;
					} else if (payload instanceof Struct) {
						payloadString = JSONUtils.serializeJSON(payload);
					}
					if (payloadString != null) {
						requestBuilder.payload(SdkBytes.fromUtf8String(payloadString));
					}
				}
				String invocationType = (String) onlyOneArgument.get("invocationType");
				if (invocationType != null) {
					requestBuilder.invocationType(invocationType);
				}
				String logType = (String) onlyOneArgument.get("logType");
				if (logType != null) {
					requestBuilder.logType(logType);
				}
				String clientContext = (String) onlyOneArgument.get("clientContext");
				if (clientContext != null) {
					requestBuilder.clientContext(clientContext);
				}
				String qualifier = (String) onlyOneArgument.get("qualifier");
				if (qualifier != null) {
					requestBuilder.qualifier(qualifier);
				}
			}
			res = lambdaClient.invoke(requestBuilder.build());
			responseStruct.put(RESPONSE_STATUS_CODE, res.statusCode());
			if(res.payload() != null) {
				responseStruct.put(PAYLOAD, res.payload().asUtf8String());	
			}
			if(res.functionError() != null) {
				responseStruct.put(ERROR_FIELD, res.functionError());
			}
			if (res.logResult() != null) {
				responseStruct.put(LOG_RESULT, res.logResult());
			}
			if (res.executedVersion() != null) {
				responseStruct.put(EXECUTED_VERSION_FIELD, res.executedVersion());
			}
			return responseStruct;
		}
		catch(Exception e) {
			throw new LambdaException.LambdaServiceException(e.getMessage());
		}
	}

	@Override
	public Struct ListFunctions() {
		return ListFunctions(null);
	}

	@Override
	public Struct ListFunctions(Struct onlyOneArgument) {
		try {
			ListFunctionsResponse functionResult = null;
			ListFunctionsRequest.Builder listFunctionsRequestBuilder = ListFunctionsRequest.builder();
			if (onlyOneArgument != null) {
				String masterRegion = (String) onlyOneArgument.get("masterRegion");
				if (masterRegion != null) {
					listFunctionsRequestBuilder.masterRegion(masterRegion);
					listFunctionsRequestBuilder.functionVersion("ALL");
				}
				String functionVersion = (String) onlyOneArgument.get("functionVersion");
				if (functionVersion != null) {
					listFunctionsRequestBuilder.functionVersion(functionVersion);
				}
				String marker = (String) onlyOneArgument.get("marker");
				if (marker != null) {
					listFunctionsRequestBuilder.marker(marker);
				}
				int maxItems = 10;
				if (onlyOneArgument.get("maxItems") != null) {
					maxItems = FieldTypecastUtil.INSTANCE.getIntegerProperty(onlyOneArgument.get("maxItems"));
				}
				listFunctionsRequestBuilder.maxItems(maxItems);
			}
			functionResult = lambdaClient.listFunctions(listFunctionsRequestBuilder.build());
			List<FunctionConfiguration> list = functionResult.functions();
			Struct result = new Struct();
			Array functionList = LambdaResponseUtil.getListResults(list);
			result.put("functions", functionList);
			String nextMarker = functionResult.nextMarker();
			if(nextMarker!=null) {
				result.put("nextMarker", nextMarker);
			}
			return result;
		}
		catch(Exception e) {
			throw new LambdaException.LambdaServiceException(e.getMessage());
		}
	}
}
