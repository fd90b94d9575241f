package macromedia.jdbc.sqlserverbase;

/**
 * A callable statement kept in a statement pool, with its parameter binding.
 */
public class PoolableCallableStatement
{
    protected BaseCallableStatement statement;
    protected ParameterBinding binding;

    /** For the reflective class creator, which calls init afterwards. */
    public PoolableCallableStatement()
    {
    }

    public PoolableCallableStatement(BaseCallableStatement statement, ParameterBinding binding)
    {
        init(statement, binding);
    }

    public void init(BaseCallableStatement statement, ParameterBinding binding)
    {
        this.statement = statement;
        this.binding = binding;
    }
}
