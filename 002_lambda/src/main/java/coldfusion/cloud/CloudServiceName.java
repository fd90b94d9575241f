package coldfusion.cloud;

/**
 * The cloud services a configuration may be given for.
 */
public enum CloudServiceName {
	SQS, SNS, S3, DYNAMODB, LAMBDA
}
