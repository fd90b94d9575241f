package coldfusion.server;

/**
 * The server's licence. No licence is installed, so the licensed features stay off.
 */
public class LicenseService {

	public boolean allowFastMail() {
		return false;
	}
}
