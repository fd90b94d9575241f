/*
 * Stores one XML value in value, whose form changes with use: a String, Clob, Blob, Reader or
 * InputStream set from a column, or a StringWriter or ByteArrayOutputStream handed to the
 * application for writing. Every read method goes through text, which turns whichever form is held
 * into a String, so writing through a returned stream and then reading sees what was written. free
 * marks the object freed and drops the value, after which the checked methods throw.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * java.sql.SQLXML held in memory: read from a column value (text, Clob, Blob or stream) or
 * written by the application, as text or UTF-8 bytes. It can be read once, or written once.
 */
public class SQLXMLImpl implements SQLXML
{
    private static String footprint = "$Revision: #1 $";

    private final BaseExceptions exceptions;
    private Object value;
    private boolean freed;

    public SQLXMLImpl(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    /** Takes the value: a String, Clob, Blob, Reader or InputStream (UTF-8 bytes). */
    public void setValue(Object value)
    {
        this.value = value;
    }

    private void checkNotFreed() throws SQLException
    {
        if (freed)
            throw exceptions.getException(6009);
    }

    /** The value's text (what the application wrote, once its writer or stream is done). */
    private String text() throws SQLException
    {
        checkNotFreed();
        try
        {
            Object v = value;
            if (v == null)
                return null;
            if (v instanceof StringWriter)
                return v.toString();
            if (v instanceof ByteArrayOutputStream)
                return new String(((ByteArrayOutputStream)v).toByteArray(), StandardCharsets.UTF_8);
            // Clob and Blob are read whole each time, with their lengths cast to int; Blob bytes
            // are decoded as UTF-8.
            if (v instanceof Clob)
                return ((Clob)v).getSubString(1, (int)((Clob)v).length());
            if (v instanceof Blob)
                return new String(((Blob)v).getBytes(1, (int)((Blob)v).length()), StandardCharsets.UTF_8);
            if (v instanceof Reader)
            {
                // A Reader can be drained only once, so its text is cached back into value; a
                // second getString then returns the same text instead of an empty one.
                StringWriter w = new StringWriter();
                ((Reader)v).transferTo(w);
                value = w.toString();
                return (String)value;
            }
            if (v instanceof InputStream)
            {
                // The same caching applies to an InputStream, whose bytes are taken as UTF-8.
                value = new String(((InputStream)v).readAllBytes(), StandardCharsets.UTF_8);
                return (String)value;
            }
            return v.toString();
        }
        catch (IOException e)
        {
            // Stream failures surface as SQLException through the shared exception factory.
            throw exceptions.toSQLException(e);
        }
    }

    /** The value as a Reader, for sending it to the server. */
    public Reader getInternalReader() throws SQLException
    {
        String s = text();
        return s == null ? null : new StringReader(s);
    }

    @Override
    public void free() throws SQLException
    {
        // free does not check freed itself, so a second call has no further effect.
        freed = true;
        value = null;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException
    {
        String s = text();
        // The text is re-encoded as UTF-8, so bytes first written through setBinaryStream come
        // back as the UTF-8 form of their decoded text.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        return getInternalReader();
    }

    @Override
    public String getString() throws SQLException
    {
        return text();
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException
    {
        checkNotFreed();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer becomes the value, so anything written to it after this call is what text
        // later decodes.
        value = out;
        return out;
    }

    @Override
    public Writer setCharacterStream() throws SQLException
    {
        checkNotFreed();
        StringWriter out = new StringWriter();
        value = out;
        return out;
    }

    @Override
    public void setString(String value) throws SQLException
    {
        checkNotFreed();
        this.value = value;
    }

    /** A StreamSource over the text (null or StreamSource.class asked). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException
    {
        // Only StreamSource, or null for the default, is offered; any other class raises error
        // 6024.
        if (sourceClass != null && sourceClass != StreamSource.class)
            throw exceptions.getException(6024);
        return (T)new StreamSource(getInternalReader());
    }

    /** A StreamResult writing the text (null or StreamResult.class asked). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException
    {
        if (resultClass != null && resultClass != StreamResult.class)
            throw exceptions.getException(6024);
        // The result writes into the StringWriter installed by setCharacterStream, which also
        // checks freed.
        return (T)new StreamResult(setCharacterStream());
    }
}
