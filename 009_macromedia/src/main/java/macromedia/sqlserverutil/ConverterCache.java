/*
 * Caches codecs by code page name in an access-ordered LinkedHashMap that drops its least recently
 * used entry once more than size are held. A missing codec is built through ByteCodec.getCodec
 * with the connection's name mappings.
 */
package macromedia.sqlserverutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the most recently used codecs of a connection, by code page name.
 */
public class ConverterCache
{
    private final Map<String, ByteCodec> codecs;
    private final Properties settings;

    public ConverterCache(final int size, Properties settings)
    {
        this.codecs = new LinkedHashMap<String, ByteCodec>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ByteCodec> eldest)
            {
                // This check runs after each put, so with size 2, adding a third name evicts the
                // least recently used one.
                return size() > size;
            }
        };
        this.settings = settings;
    }

    public synchronized ByteCodec getConverter(String name) throws UtilException
    {
        ByteCodec codec = codecs.get(name);
        if (codec == null)
        {
            codec = ByteCodec.getCodec(name, settings);
            codecs.put(name, codec);
        }
        return codec;
    }

    public synchronized void reset()
    {
        codecs.clear();
    }
}
