package macromedia.sqlserverutil.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces driver events as one line each, "event: name=value, ...", to a java.util.logging logger at
 * level FINE.
 */
public class TraceLogger
{
    private final Logger logger;

    public TraceLogger(String name)
    {
        this.logger = Logger.getLogger(name);
    }

    public boolean isTracing()
    {
        return logger.isLoggable(Level.FINE);
    }

    /** A new trace line, to be filled with values and emitted. */
    public Record record()
    {
        return new Record();
    }

    /** One trace line being built. */
    public class Record
    {
        private final StringBuilder values = new StringBuilder();

        private Record add(String name, Object value)
        {
            values.append(values.length() == 0 ? "" : ", ").append(name).append('=').append(value);
            return this;
        }

        public Record with(String name, int value)
        {
            return add(name, Integer.valueOf(value));
        }

        public Record withText(String name, String value)
        {
            return add(name, value == null ? "null" : "\"" + value + "\"");
        }

        public Record withFlag(String name, boolean value)
        {
            return add(name, Boolean.valueOf(value));
        }

        public void emit(String event)
        {
            logger.fine(event + ": " + values);
        }
    }
}
