package coldfusion.cloud.aws;

import java.util.Objects;

import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * An AWS access key pair and the region it is used in. Equal credentials have equal hash codes, so
 * clients may be cached by them.
 */
public class AWSCredential implements AwsCredentials {

	private final String accessKeyId;
	private final String secretAccessKey;
	private final String region;

	public AWSCredential(String accessKeyId, String secretAccessKey, String region) {
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.region = region;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getRegion() {
		return region;
	}

	@Override
	public String accessKeyId() {
		return accessKeyId;
	}

	@Override
	public String secretAccessKey() {
		return secretAccessKey;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AWSCredential))
			return false;
		AWSCredential c = (AWSCredential) o;
		return Objects.equals(accessKeyId, c.accessKeyId) && Objects.equals(secretAccessKey, c.secretAccessKey)
				&& Objects.equals(region, c.region);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accessKeyId, secretAccessKey, region);
	}
}
