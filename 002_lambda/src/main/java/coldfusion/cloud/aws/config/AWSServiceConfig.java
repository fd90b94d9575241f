package coldfusion.cloud.aws.config;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.config.AbstractCloudConfig;

/**
 * The configuration of an AWS service: which service it is for and the alias it is known by.
 */
public class AWSServiceConfig extends AbstractCloudConfig {

	private CloudServiceName serviceName;
	private String configAlias;

	public AWSServiceConfig serviceName(CloudServiceName serviceName) {
		this.serviceName = serviceName;
		return this;
	}

	public void setConfigAlias(String configAlias) {
		this.configAlias = configAlias;
	}
}
