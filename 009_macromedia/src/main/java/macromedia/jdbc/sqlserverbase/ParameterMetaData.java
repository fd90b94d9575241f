package macromedia.jdbc.sqlserverbase;

/**
 * The parameter metadata of a prepared statement.
 */
public class ParameterMetaData
{
    protected ParameterMetaDataInfo info;

    /** For the reflective class creator, which calls init afterwards. */
    public ParameterMetaData()
    {
    }

    public ParameterMetaData(ParameterMetaDataInfo info)
    {
        init(info);
    }

    public void init(ParameterMetaDataInfo info)
    {
        this.info = info;
    }
}
