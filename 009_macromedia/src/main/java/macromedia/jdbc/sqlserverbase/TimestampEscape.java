package macromedia.jdbc.sqlserverbase;

/**
 * A date, time or timestamp escape: {d '...'}, {t '...'}, {ts '...'}.
 */
public class TimestampEscape extends EscapeBase
{
    public TimestampEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }
}
