package coldfusion.runtime;

import java.util.Vector;

/**
 * A CFML array.
 */
public class Array extends Vector<Object> {
}
