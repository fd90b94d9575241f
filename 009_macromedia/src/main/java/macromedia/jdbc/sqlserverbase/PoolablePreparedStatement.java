package macromedia.jdbc.sqlserverbase;

/**
 * A prepared statement kept in a statement pool, with its parameter binding.
 */
public class PoolablePreparedStatement
{
    protected BasePreparedStatement statement;
    protected ParameterBinding binding;

    /** For the reflective class creator, which calls init afterwards. */
    public PoolablePreparedStatement()
    {
    }

    public PoolablePreparedStatement(BasePreparedStatement statement, ParameterBinding binding)
    {
        init(statement, binding);
    }

    public void init(BasePreparedStatement statement, ParameterBinding binding)
    {
        this.statement = statement;
        this.binding = binding;
    }
}
