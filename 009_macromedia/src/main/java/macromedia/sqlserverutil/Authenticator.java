package macromedia.sqlserverutil;

/**
 * One side of an integrated (NTLM or Kerberos) sign-in: turns each token the server sends into
 * the token to answer with.
 */
public abstract class Authenticator
{
    /** The token to send for the server's token (null: the first token). */
    public abstract byte[] processToken(byte[] serverToken) throws UtilException;

    /** Releases what the sign-in holds (credentials, contexts). */
    public abstract void cleanup();
}
