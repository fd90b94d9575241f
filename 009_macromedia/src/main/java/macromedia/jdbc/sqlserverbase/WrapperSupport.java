package macromedia.jdbc.sqlserverbase;

/**
 * isWrapperFor / unwrap for the driver's JDBC objects, which wrap nothing:
 * an object answers for the interfaces it implements itself.
 */
public final class WrapperSupport
{
    private WrapperSupport()
    {
    }

    public static boolean isWrapperFor(Class<?> iface, Object object)
    {
        return iface.isInstance(object);
    }

    /** The object as iface, or null when it does not implement it. */
    public static Object unwrap(Class<?> iface, Object object)
    {
        return iface.isInstance(object) ? object : null;
    }
}
