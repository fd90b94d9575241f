package coldfusion.cloud.aws;

/**
 * The base of the AWS services' helpers.
 */
public class AWSUtils {
}
