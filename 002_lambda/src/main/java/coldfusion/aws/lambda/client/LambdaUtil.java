/*
 * Adapts the server's AWSCredential to the SDK credential interface and applies optional
 * CFLambdaServiceConfig settings to a Lambda client builder.
 */
package coldfusion.aws.lambda.client;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.aws.AWSUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.lambda.LambdaClientBuilder;

public class LambdaUtil extends AWSUtils{

	public static AwsCredentialsProvider getAWSCredential(final AWSCredential awsCred) {

		// Each resolveCredentials call returns a new AwsCredentials whose getters read awsCred
		// when called, so later changes to awsCred are seen.
		return new AwsCredentialsProvider() {

			@Override
			public AwsCredentials resolveCredentials() {
				return new AwsCredentials() {

					@Override
					public String secretAccessKey() {
						return awsCred.secretAccessKey();
					}

					@Override
					public String accessKeyId() {
						return awsCred.accessKeyId();
					}
				};
			}
		};
	}
	
	public static void configureLambdaClientBuilder(LambdaClientBuilder lambdaClientBuilder, CFLambdaServiceConfig config) {
		// A null config, or null fields within it, leave the builder unchanged.
		if (config != null) {
			if (config.getHttpClientBuilder()!= null) {
				lambdaClientBuilder.httpClientBuilder(config.getHttpClientBuilder());
			}
			if (config.getClientOverrideConfiguration() != null) {
				lambdaClientBuilder.overrideConfiguration(config.getClientOverrideConfiguration());
			}
		}
	}
}
