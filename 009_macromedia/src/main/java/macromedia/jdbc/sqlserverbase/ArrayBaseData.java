package macromedia.jdbc.sqlserverbase;

/**
 * Base class for array values.
 */
public abstract class ArrayBaseData extends BaseData {
    
    /**
     * Returns the array elements.
     * 
     * @return the elements of the array.
     * @see #free
     */
    public abstract Object [] getElements();
    
    /**
     * Returns the type of the the data for this array.
     * 
     * @return int that specifies the type of the data for this array.
     */
    public abstract int getElementType();
    
    /**
     * Returns the number of elements currently in the array.
     * 
     * @return int that specifies the number of elements in the array.
     */
    public abstract int getElementCount();

    /**
     * Frees the array.
     */
    public abstract void free();
}
