/*
 * Holds the server's major release number, returned by getMajor.
 */
package coldfusion;

/**
 * The server's release.
 */
public class Version {

	private static final int MAJOR = 2023;

	public static int getMajor() {
		return MAJOR;
	}
}
