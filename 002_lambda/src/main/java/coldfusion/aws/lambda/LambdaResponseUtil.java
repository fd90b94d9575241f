package coldfusion.aws.lambda;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Iterator;
import java.util.List;

import software.amazon.awssdk.services.lambda.model.DeadLetterConfig;
import software.amazon.awssdk.services.lambda.model.EnvironmentError;
import software.amazon.awssdk.services.lambda.model.EnvironmentResponse;
import software.amazon.awssdk.services.lambda.model.FunctionConfiguration;
import software.amazon.awssdk.services.lambda.model.Layer;
import software.amazon.awssdk.services.lambda.model.TracingConfigResponse;
import software.amazon.awssdk.services.lambda.model.VpcConfigResponse;

public class LambdaResponseUtil {

	public static Array getListResults(List<FunctionConfiguration> list) {
		Array result = new Array();
		Iterator<FunctionConfiguration> iter = list.iterator();
		while (iter.hasNext()) {
			FunctionConfiguration config = iter.next();
			if(config == null) {
				continue;
			}
			else {
				Struct struct = new Struct();
				struct.put(LambdaResponseConstants.FUNCTION_NAME, config.functionName());
				struct.put(LambdaResponseConstants.FUNCTION_ARN, config.functionArn());
				struct.put(LambdaResponseConstants.RUNTIME, config.runtime());
				struct.put(LambdaResponseConstants.ROLE, config.role());
				struct.put(LambdaResponseConstants.HANDLER, config.handler());
				struct.put(LambdaResponseConstants.CODESIZE, config.codeSize());
				struct.put(LambdaResponseConstants.DESCRIPTION, config.description());
				struct.put(LambdaResponseConstants.TIMEOUT, config.timeout());
				struct.put(LambdaResponseConstants.MEMORYSIZE, config.memorySize());
				struct.put(LambdaResponseConstants.LASTMODIFIED, config.lastModified());
				struct.put(LambdaResponseConstants.CODESHA256, config.codeSha256());
				struct.put(LambdaResponseConstants.VERSION, config.version());
				struct.put(LambdaResponseConstants.KMS_KEY_ARN, config.kmsKeyArn());
				struct.put(LambdaResponseConstants.MASTER_ARN, config.masterArn());
				struct.put(LambdaResponseConstants.REVISION_ID, config.revisionId());

				if(config.vpcConfig()!=null) {
					VpcConfigResponse vpcConfig = config.vpcConfig();
					Struct vpcStruct = new Struct();
					vpcStruct.put(LambdaResponseConstants.VPC_ID, vpcConfig.vpcId());

					if(vpcConfig.securityGroupIds()!=null) {
						Array secGroup = new Array();
						List<String> secGroupList = vpcConfig.securityGroupIds();
						for(String secGroupId: secGroupList) {
							secGroup.addElement(secGroupId);
						}
						vpcStruct.put(LambdaResponseConstants.VPC_SECURITY_GROUP_ID, secGroup);
					}

					if(vpcConfig.subnetIds()!= null) {
						Array subnets = new Array();
						List<String> secGroupList = vpcConfig.subnetIds();
						for(String secGroupId: secGroupList) {
							subnets.addElement(secGroupId);
						}
						vpcStruct.put(LambdaResponseConstants.VPC_SUBNET_ID, subnets);
					}
					struct.put(LambdaResponseConstants.VPC_CONFIG, vpcStruct);
				}

				if(config.deadLetterConfig()!=null) {
					DeadLetterConfig deadLetterConfig = config.deadLetterConfig();
					Struct dlcStruct = new Struct();
					dlcStruct.put(LambdaResponseConstants.DLC_TARGETARN, deadLetterConfig.targetArn());
					struct.put(LambdaResponseConstants.DEAD_LETTER_CONFIG, dlcStruct);
				}
				
				if(config.tracingConfig()!=null) {
					TracingConfigResponse tracingConfig = config.tracingConfig();
					Struct tracingConfigStruct = new Struct();
					tracingConfigStruct.put(LambdaResponseConstants.TRACING_CONFIG_MODE, tracingConfig.mode());
					struct.put(LambdaResponseConstants.TRACING_CONFIG, tracingConfigStruct);
				}
				
				if(config.layers() != null) {
					List<Layer> layers = config.layers();
					Array layerArray = new Array();
					for(Layer layer: layers) {
						Struct layerStruct = new Struct();
						layerStruct.put(LambdaResponseConstants.LAYER_ARN, layer.arn());
						layerStruct.put(LambdaResponseConstants.LAYER_CODESIZE, layer.codeSize());
						layerArray.addElement(layerStruct);
					}
					struct.put(LambdaResponseConstants.LAYERS, layerArray);
				}
				
				if(config.environment() != null) {
					EnvironmentResponse environmentResponse = config.environment();
					Struct environment = new Struct();
					Struct environmentVariables= new Struct();
					if(environmentResponse != null) {
						if(environmentResponse.variables() != null) {
							environmentVariables.putAll(environmentResponse.variables());
							environment.put(LambdaResponseConstants.ENVIRONMENT_VARIABLES, environmentVariables);	
						}
						EnvironmentError error = environmentResponse.error();
						Struct errorStruct = new Struct();
						if(error != null){
							errorStruct.put(LambdaResponseConstants.ENVIRONMENT_ERROR_CODE, error.errorCode());
							errorStruct.put(LambdaResponseConstants.ENVIRONMENT_ERROR_MESSAGE, error.message());
							environment.put(LambdaResponseConstants.ENVIRONMENT_ERROR, errorStruct);
						}
					}
					struct.put(LambdaResponseConstants.ENVIRONMENT, environment);
				}
				result.add(struct);

			}
		}
		return result;
	}
}
