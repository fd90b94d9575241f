package macromedia.sqlserverutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Makes the Authenticator of an integrated sign-in mode.
 */
public final class AuthenticatorFactory
{
    private AuthenticatorFactory()
    {
    }

    /** NTLM through the operating system's security library (loaded from libraryPath). */
    public static Authenticator createNative(String serverSpn, Object libraryPath) throws UtilException, SQLException
    {
        // the SSPI library exists on Windows only; elsewhere this sign-in mode cannot run
        throw new SQLException("NTLM through the operating system's security library is not available on "
            + System.getProperty("os.name") + "; use authenticationMethod=ntlmjava or ntlm2java", "08001");
    }

    /** NTLM through the operating system's security library, with the given user, password and domain. */
    public static Authenticator createNative(String serverSpn, Object libraryPath, char[] user, char[] password,
        String domain) throws UtilException, SQLException
    {
        return createNative(serverSpn, libraryPath);
    }

    /** NTLM (v1 or, with ntlmV2, v2) computed in Java. */
    public static Authenticator createJavaNtlm(char[] user, char[] password, String domain, boolean ntlmV2)
        throws UtilException, SQLException
    {
        return new Ntlm(user == null ? "" : new String(user), password == null ? "" : new String(password),
            domain == null ? "" : domain, ntlmV2);
    }

    /** Kerberos with the login configuration entry of the given name. */
    public static Authenticator createKerberos(String serverSpn, String loginConfigName)
        throws UtilException, SQLException
    {
        try
        {
            LoginContext login = new LoginContext(loginConfigName);
            login.login();
            return new Kerberos(serverSpn, login.getSubject(), null);
        }
        catch (LoginException | SecurityException e)
        {
            throw new UtilException(1018, "Kerberos login (" + loginConfigName + "): " + e.getMessage());
        }
    }

    /** Kerberos with a delegated credential. */
    public static Authenticator createKerberos(String serverSpn, String loginConfigName, GSSCredential credential)
        throws UtilException, SQLException
    {
        return new Kerberos(serverSpn, null, credential);
    }

    /** Kerberos v5 through JGSS, as the subject of a JAAS login or with a given credential. */
    private static final class Kerberos extends Authenticator
    {
        private final GSSContext context;
        private final Subject subject;

        Kerberos(String spn, Subject subject, GSSCredential credential) throws UtilException
        {
            this.subject = subject;
            try
            {
                GSSManager manager = GSSManager.getInstance();
                Oid krb5 = new Oid("1.2.840.113554.1.2.2");
                // MSSQLSvc/host:port[@REALM] names the service principal
                GSSName name = manager.createName(spn, new Oid("1.2.840.113554.1.2.2.1"));
                context = manager.createContext(name, krb5, credential, GSSContext.DEFAULT_LIFETIME);
                context.requestMutualAuth(true);
            }
            catch (GSSException e)
            {
                throw new UtilException(1018, "Kerberos: " + e.getMessage());
            }
        }

        public byte[] processToken(byte[] serverToken) throws UtilException
        {
            if (context.isEstablished())
                return null;
            final byte[] in = serverToken == null ? new byte[0] : serverToken;
            try
            {
                PrivilegedExceptionAction<byte[]> step = () -> context.initSecContext(in, 0, in.length);
                return subject == null ? step.run() : Subject.doAs(subject, step);
            }
            catch (PrivilegedActionException e)
            {
                throw new UtilException(1018, "Kerberos: " + e.getException().getMessage());
            }
            catch (Exception e)
            {
                throw new UtilException(1018, "Kerberos: " + e.getMessage());
            }
        }

        public void cleanup()
        {
            try
            {
                context.dispose();
            }
            catch (GSSException e)
            {
            }
        }
    }

    /** NTLM (MS-NLMP): NEGOTIATE, then the AUTHENTICATE answering the server's CHALLENGE. */
    private static final class Ntlm extends Authenticator
    {
        private final String user;
        private final String password;
        private final String domain;
        private final boolean v2;
        private boolean done;

        Ntlm(String user, String password, String domain, boolean v2)
        {
            this.user = user;
            this.password = password;
            this.domain = domain;
            this.v2 = v2;
        }

        private int flags()
        {
            // unicode, OEM, request target, NTLM, always sign (+ extended session security with v2)
            return v2 ? 0x00088207 : 0x00008207;
        }

        public byte[] processToken(byte[] serverToken) throws UtilException
        {
            if (serverToken == null)
            {
                ByteBuffer m = header(32, 1);
                m.putInt(flags());
                return m.array();
            }
            if (done)
                return null;
            done = true;
            ByteBuffer c = ByteBuffer.wrap(serverToken).order(ByteOrder.LITTLE_ENDIAN);
            if (serverToken.length < 32 || c.getInt(8) != 2)
                throw new UtilException(1018, "NTLM: not a CHALLENGE message");
            byte[] challenge = Arrays.copyOfRange(serverToken, 24, 32);
            try
            {
                byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
                byte[] lm;
                byte[] nt;
                if (v2)
                {
                    int infoLength = serverToken.length >= 48 ? c.getShort(40) & 0xFFFF : 0;
                    byte[] info = infoLength == 0 ? new byte[0]
                        : Arrays.copyOfRange(serverToken, c.getInt(44), c.getInt(44) + infoLength);
                    byte[] clientChallenge = new byte[8];
                    new SecureRandom().nextBytes(clientChallenge);
                    byte[] key = hmac(ntHash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
                    ByteBuffer blob = ByteBuffer.allocate(28 + info.length + 4).order(ByteOrder.LITTLE_ENDIAN);
                    blob.put((byte) 1).put((byte) 1).putShort((short) 0).putInt(0);
                    blob.putLong((System.currentTimeMillis() + 11644473600000L) * 10000L);
                    blob.put(clientChallenge).putInt(0).put(info).putInt(0);
                    byte[] proof = hmac(key, concat(challenge, blob.array()));
                    nt = concat(proof, blob.array());
                    lm = concat(hmac(key, concat(challenge, clientChallenge)), clientChallenge);
                }
                else
                {
                    nt = desl(ntHash, challenge);
                    lm = nt;
                }
                byte[] d = domain.getBytes(StandardCharsets.UTF_16LE);
                byte[] u = user.getBytes(StandardCharsets.UTF_16LE);
                byte[] w = "JDBC".getBytes(StandardCharsets.UTF_16LE);
                ByteBuffer m = header(64 + lm.length + nt.length + d.length + u.length + w.length, 3);
                int at = 64;
                for (byte[] f : new byte[][] {lm, nt, d, u, w})
                {
                    m.putShort((short) f.length).putShort((short) f.length).putInt(at);
                    at += f.length;
                }
                m.putShort((short) 0).putShort((short) 0).putInt(at); // no session key
                m.putInt(flags());
                for (byte[] f : new byte[][] {lm, nt, d, u, w})
                    m.put(f);
                return m.array();
            }
            catch (GeneralSecurityException e)
            {
                throw new UtilException(1018, "NTLM: " + e.getMessage());
            }
        }

        public void cleanup()
        {
        }

        private static ByteBuffer header(int size, int type)
        {
            ByteBuffer m = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(type);
            return m;
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** DESL: the hash padded to 21 bytes makes three DES keys, each encrypting the challenge. */
    private static byte[] desl(byte[] hash, byte[] data) throws GeneralSecurityException
    {
        byte[] k = Arrays.copyOf(hash, 21);
        byte[] r = new byte[24];
        for (int i = 0; i < 3; i++)
        {
            byte[] key = new byte[8];
            for (int bit = 0; bit < 56; bit++)
                if ((k[i * 7 + bit / 8] & (0x80 >> bit % 8)) != 0)
                    key[bit / 7] |= (byte) (0x80 >> bit % 7);
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            System.arraycopy(c.doFinal(data), 0, r, i * 8, 8);
        }
        return r;
    }

    /** MD4 (RFC 1320), which the JDK does not offer. */
    private static byte[] md4(byte[] input)
    {
        int n = (input.length + 8) / 64 + 1;
        byte[] p = Arrays.copyOf(input, n * 64);
        p[input.length] = (byte) 0x80;
        long bits = input.length * 8L;
        for (int i = 0; i < 8; i++)
            p[n * 64 - 8 + i] = (byte) (bits >>> 8 * i);
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        int[] s1 = {3, 7, 11, 19}, s2 = {3, 5, 9, 13}, s3 = {3, 9, 11, 15};
        int[] o3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
        for (int blk = 0; blk < n; blk++)
        {
            for (int i = 0; i < 16; i++)
            {
                int o = blk * 64 + i * 4;
                x[i] = p[o] & 0xFF | (p[o + 1] & 0xFF) << 8 | (p[o + 2] & 0xFF) << 16 | (p[o + 3] & 0xFF) << 24;
            }
            int aa = a, bb = b, cc = c, dd = d;
            for (int i = 0; i < 48; i++)
            {
                int r = i / 16, j = i % 16;
                int f = r == 0 ? (b & c | ~b & d) + x[j]
                    : r == 1 ? (b & c | b & d | c & d) + x[j % 4 * 4 + j / 4] + 0x5a827999
                    : (b ^ c ^ d) + x[o3[j]] + 0x6ed9eba1;
                int t = Integer.rotateLeft(a + f, (r == 0 ? s1 : r == 1 ? s2 : s3)[j % 4]);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            a += aa;
            b += bb;
            c += cc;
            d += dd;
        }
        byte[] r = new byte[16];
        int[] h = {a, b, c, d};
        for (int i = 0; i < 16; i++)
            r[i] = (byte) (h[i / 4] >>> 8 * (i % 4));
        return r;
    }
}
