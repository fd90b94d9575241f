package macromedia.jdbc.sqlserverbase;

/**
 * The parameter values bound to a pooled statement.
 */
public class ParameterBinding
{
}
