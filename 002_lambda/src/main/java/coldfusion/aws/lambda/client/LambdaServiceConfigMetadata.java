/*
 * Builds the table that maps config struct keys to setters on a CFLambdaServiceConfig, which
 * ValidatorFiller walks when AwsLambdaServiceImpl fills a config. The table is made once in the
 * private constructor and shared through getInstance. The keys clientOverrideConfig and
 * httpClientConfig hold nested maps, which are filled into SDK builders through their own metadata
 * tables.
 */
package coldfusion.aws.lambda.client;

import coldfusion.aws.lambda.client.metadata.AWSApacheHttpClientConfigMetadata;
import coldfusion.aws.lambda.client.metadata.AWSClientOverrideConfigMetadata;
import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.Validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;

public class LambdaServiceConfigMetadata {

	     static LambdaServiceConfigMetadata instance = null;
	     ConsumerMap<CFLambdaServiceConfig> consumerMap = new ConsumerMap<>();
	     /**
	      * serviceName is checked against this set by an EnumValidator registered with its
	      * consumer.
	      */
	     String[] allowedServiceNames = new String[] {"SQS", "SNS", "S3", "DYNAMODB", "LAMBDA"};
	     Set<String> allowedServicesSet = new HashSet<String>(Arrays.asList(allowedServiceNames));


	    public static LambdaServiceConfigMetadata getInstance(){
	        if(instance == null) {
	            synchronized (LambdaServiceConfigMetadata.class) {
	                instance = new LambdaServiceConfigMetadata();
	            }
	        }
	        return instance;
	    }

	    public ConsumerMap<CFLambdaServiceConfig> getConsumerMap() {
	        return consumerMap;
	    }

	    public void setConsumerMap(ConsumerMap<CFLambdaServiceConfig> consumerMap) {
	        this.consumerMap = consumerMap;
	    }

	    private LambdaServiceConfigMetadata() {
	        super();

	        // The nested map is filled into a fresh override builder and built at once, so the
	        // config stores a finished ClientOverrideConfiguration.
	        consumerMap.put("clientOverrideConfig", new ConsumerValidator<>((filler, val) -> {
	            ClientOverrideConfiguration.Builder clientConfigurationBuilder = ClientOverrideConfiguration.builder();
	            ValidatorFiller.INSTANCE.fillObject(clientConfigurationBuilder, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSClientOverrideConfigMetadata.getInstance().getConsumerMap());
	            filler.setClientOverrideConfiguration(clientConfigurationBuilder.build());
	        }, null));
	        
	        // valueOf needs the string to match a CloudServiceName constant exactly, including
	        // case.
	        consumerMap.put("serviceName", new ConsumerValidator<>((clientConfigFiller, val)->clientConfigFiller
	            .serviceName(CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val))),
	            Arrays.asList(new Validator[] {new EnumValidator(allowedServicesSet, "serviceName")})));

	        consumerMap.put("alias", new ConsumerValidator<>((clientConfigFiller, val)->clientConfigFiller
	                .setConfigAlias(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
	        
	        // Unlike the override entry, the HTTP builder is stored unbuilt, because the Lambda
	        // client builder accepts a builder and builds the client itself.
	        consumerMap.put("httpClientConfig", new ConsumerValidator<>((clientConfigFiller, val)->{
	            ApacheHttpClient.Builder apacheClientBuilder = ApacheHttpClient.builder();
	            ValidatorFiller.INSTANCE.fillObject(apacheClientBuilder, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap());
	            clientConfigFiller.setHttpClientBuilder(apacheClientBuilder);
	        }, null));

	    }
	}
