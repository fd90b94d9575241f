package macromedia.sqlserverutil;

/**
 * Internal consistency checks: a failed check is a driver bug, not a user error.
 */
public class Checks
{
    public static void check(String message, boolean condition)
    {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
