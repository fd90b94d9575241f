package macromedia.jdbcx.sqlserverbase;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id: format id, global transaction id, branch qualifier.
 */
public class XidImpl implements Xid
{
    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public XidImpl(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    @Override
    public int getFormatId()
    {
        return formatId;
    }

    @Override
    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }

    @Override
    public byte[] getBranchQualifier()
    {
        return branchQualifier;
    }
}
