package coldfusion.cloud.config;

/**
 * The configuration of a cloud service, filled from a CFML struct.
 */
public abstract class AbstractCloudConfig {
}
