package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Converts between Java characters and the bytes of one server code page.
 */
public class ByteCodec
{
    protected final Charset charset;
    private final int maxBytesPerChar;
    private final boolean fixedWidth;
    private byte[] buffer;

    public ByteCodec(Charset charset)
    {
        this.charset = charset;
        CharsetEncoder encoder = charset.newEncoder();
        this.maxBytesPerChar = (int)Math.ceil(encoder.maxBytesPerChar());
        this.fixedWidth = maxBytesPerChar == Math.round(encoder.averageBytesPerChar());
    }

    /**
     * The codec for a code page name: "UCS2", a number ("1252" = windows-1252) or a Java charset name.
     * The properties may map a code page name to another charset name.
     */
    public static ByteCodec getCodec(String name, Properties props) throws UtilException
    {
        if (props != null && props.getProperty(name) != null)
            name = props.getProperty(name);
        if ("UCS2".equalsIgnoreCase(name) || "UTF-16LE".equalsIgnoreCase(name))
            return new Ucs2Codec();
        try
        {
            if (!name.isEmpty() && Character.isDigit(name.charAt(0)))
                name = (Charset.isSupported("windows-" + name) ? "windows-" : "Cp") + name;
            else if ("UTF8".equalsIgnoreCase(name))
                name = "UTF-8";
            return new ByteCodec(Charset.forName(name));
        }
        catch (RuntimeException e)
        {
            throw new UtilException(1034, name);
        }
    }

    public int getMaxBytesPerChar()
    {
        return maxBytesPerChar;
    }

    public boolean hasFixedWidth()
    {
        return fixedWidth;
    }

    public boolean isUnicode()
    {
        return charset.name().startsWith("UTF");
    }

    /** A scratch buffer of at least the given size, reused between calls. */
    public byte[] getBuffer(int size)
    {
        if (buffer == null || buffer.length < size)
            buffer = new byte[size];
        return buffer;
    }

    /**
     * The string's bytes; characters the code page lacks become its replacement ('?').
     *
     * @throws UtilException for malformed text (an unpaired surrogate)
     */
    public byte[] encode(String value) throws UtilException
    {
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try
        {
            ByteBuffer out = encoder.encode(CharBuffer.wrap(value));
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            return bytes;
        }
        catch (CharacterCodingException e)
        {
            throw new UtilException(1035, value);
        }
    }

    /** Encodes the string; outLength[0] receives the byte count. */
    public byte[] encode(String value, int[] outLength) throws UtilException
    {
        byte[] bytes = encode(value);
        outLength[0] = bytes.length;
        return bytes;
    }

    /** Encodes count chars from src into dst at dstOffset; returns the number of bytes written. */
    public int encodeChars(char[] src, int offset, int count, byte[] dst, int dstOffset)
    {
        ByteBuffer out = ByteBuffer.wrap(dst, dstOffset, dst.length - dstOffset);
        charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
            .encode(CharBuffer.wrap(src, offset, count), out, true);
        return out.position() - dstOffset;
    }

    /**
     * Decodes len bytes into dst at dstOffset; returns the number of chars produced.
     *
     * @throws UtilException for malformed bytes, or when dst has no room for the chars
     */
    public int decode(byte[] src, int offset, int len, char[] dst, int dstOffset) throws UtilException
    {
        String s = decode(src, offset, len);
        if (s.length() > dst.length - dstOffset)
            throw new UtilException(1036, String.valueOf(s.length()));
        s.getChars(0, s.length(), dst, dstOffset);
        return s.length();
    }

    /**
     * The text of len bytes; characters Java lacks become the replacement character.
     *
     * @throws UtilException for malformed bytes
     */
    public String decode(byte[] src, int offset, int len) throws UtilException
    {
        try
        {
            return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(ByteBuffer.wrap(src, offset, len)).toString();
        }
        catch (CharacterCodingException e)
        {
            throw new UtilException(1035, charset.name());
        }
    }

    /** Encodes length chars read from the reader onto the stream. */
    public void encodeReader(Reader reader, int length, OutputStream out) throws UtilException
    {
        try
        {
            char[] chars = new char[Math.min(Math.max(length, 1), 8192)];
            int left = length;
            String carry = "";
            while (left > 0)
            {
                int n = reader.read(chars, 0, Math.min(left, chars.length));
                if (n == -1)
                    throw new UtilException(1002);
                String s = carry + new String(chars, 0, n);
                left -= n;
                // a high surrogate that ends the chunk goes with the next one, to its pair
                carry = left > 0 && Character.isHighSurrogate(chars[n - 1]) ? s.substring(s.length() - 1) : "";
                out.write(s.substring(0, s.length() - carry.length()).getBytes(charset));
            }
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
    }

    /** Encodes length one-byte (ASCII / ISO-8859-1) characters read from the stream onto out. */
    public void encodeStream(InputStream in, int length, OutputStream out) throws UtilException
    {
        encodeReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), length, out);
    }

    public Reader getReader(InputStream in)
    {
        return new InputStreamReader(in, charset);
    }

    /** A decoder that keeps partial characters between calls. */
    public CharDecoder newDecoder()
    {
        return new CharDecoder(charset.newDecoder());
    }
}
