package coldfusion.cloud;

/**
 * The service that supplies a cloud vendor's credentials; its package holds the messages (RB.properties)
 * about those credentials.
 */
public interface VendorCredentialService {
}
