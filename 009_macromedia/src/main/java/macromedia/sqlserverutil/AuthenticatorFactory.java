package macromedia.sqlserverutil;

import java.sql.SQLException;

import org.ietf.jgss.GSSCredential;

/**
 * Makes the Authenticator of an integrated sign-in mode.
 */
public final class AuthenticatorFactory
{
    private static final String NOT_YET =
        "Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)";

    private AuthenticatorFactory()
    {
    }

    /** NTLM through the operating system's security library (loaded from libraryPath). */
    public static Authenticator createNative(String serverSpn, Object libraryPath) throws UtilException, SQLException
    {
        throw new SQLException(NOT_YET);
    }

    /** NTLM through the operating system's security library, with the given user, password and domain. */
    public static Authenticator createNative(String serverSpn, Object libraryPath, char[] user, char[] password,
        String domain) throws UtilException, SQLException
    {
        throw new SQLException(NOT_YET);
    }

    /** NTLM (v1 or, with ntlmV2, v2) computed in Java. */
    public static Authenticator createJavaNtlm(char[] user, char[] password, String domain, boolean ntlmV2)
        throws UtilException, SQLException
    {
        throw new SQLException(NOT_YET);
    }

    /** Kerberos with the login configuration entry of the given name. */
    public static Authenticator createKerberos(String serverSpn, String loginConfigName)
        throws UtilException, SQLException
    {
        throw new SQLException(NOT_YET);
    }

    /** Kerberos with a delegated credential. */
    public static Authenticator createKerberos(String serverSpn, String loginConfigName, GSSCredential credential)
        throws UtilException, SQLException
    {
        throw new SQLException(NOT_YET);
    }
}
