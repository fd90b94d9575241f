/*
 * Extends the shared AWS service config with two optional SDK settings, an Apache HTTP client
 * builder and a client override configuration. LambdaUtil.configureLambdaClientBuilder applies
 * each of them to the Lambda client builder when non-null.
 */
package coldfusion.aws.lambda.client;

import coldfusion.cloud.aws.config.AWSServiceConfig;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;

public class CFLambdaServiceConfig extends AWSServiceConfig{

	/**
	 * Left null unless set, in which case CFLambdaClientImpl falls back to a default Apache HTTP
	 * client.
	 */
	ApacheHttpClient.Builder httpClientBuilder;
	ClientOverrideConfiguration clientOverrideConfiguration;
	
	public ApacheHttpClient.Builder getHttpClientBuilder() {
		return httpClientBuilder;
	}
	
	public void setHttpClientBuilder(ApacheHttpClient.Builder httpClientBuilder) {
		this.httpClientBuilder = httpClientBuilder;
	}

	public ClientOverrideConfiguration getClientOverrideConfiguration() {
		return clientOverrideConfiguration;
	}
	
	public void setClientOverrideConfiguration(ClientOverrideConfiguration clientOverrideConfiguration) {
		this.clientOverrideConfiguration = clientOverrideConfiguration;
	}

}
