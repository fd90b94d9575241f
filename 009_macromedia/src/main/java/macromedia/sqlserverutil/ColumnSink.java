package macromedia.sqlserverutil;

import java.util.Vector;

/**
 * A growable list of objects (packets, parameters, streams) kept in arrival order.
 */
public class ColumnSink extends Vector<Object>
{
    private static final long serialVersionUID = 1L;
}
