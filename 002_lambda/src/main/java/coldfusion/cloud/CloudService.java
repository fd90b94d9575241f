package coldfusion.cloud;

/**
 * A handle on one cloud vendor's service (a client bound to a credential and a configuration).
 */
public interface CloudService {
}
