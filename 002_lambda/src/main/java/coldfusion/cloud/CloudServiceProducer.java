package coldfusion.cloud;

/**
 * Makes the handle on a cloud service for a credential of type C and a service configuration of type S.
 */
public interface CloudServiceProducer<C, S> {

	CloudService getServiceHandle(C credential, S serviceConfig);
}
