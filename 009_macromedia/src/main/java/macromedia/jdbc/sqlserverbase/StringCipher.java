package macromedia.jdbc.sqlserverbase;

import java.nio.charset.StandardCharsets;

/**
 * The reversible obfuscation of the keys and values LicenseChecker reads from
 * connectjdbc.properties: each UTF-8 byte masked, written as two hex digits.
 */
public class StringCipher
{
    private static final int MASK = 0x5A;

    public String encrypt(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", (b ^ MASK) & 0xFF));
        }
        return sb.toString();
    }

    /** The text of an encrypted string, or null when it is not one. */
    public String decrypt(String encrypted)
    {
        if (encrypted == null || encrypted.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(encrypted.charAt(2 * i), 16);
            int lo = Character.digit(encrypted.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) (((hi << 4) | lo) ^ MASK);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
