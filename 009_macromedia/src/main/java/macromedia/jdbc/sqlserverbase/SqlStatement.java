package macromedia.jdbc.sqlserverbase;

/**
 * A SQL text parsed for running: its kind (1 query, 4 insert, ...), verb,
 * parameter markers, statement count and the text sent to the server.
 */
public class SqlStatement
{
    public int getType()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public String getVerb()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public String getOriginalSql()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public String getProcessedSql()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int getStatementCount()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int getParameterCount()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public String getTextBeforeParameter(int index)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public void setParameterText(int index, String text)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public boolean requiresServerCursor()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public boolean requiresUpdatableCursor()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public String getUpdateColumns(BaseConnectionProperties properties)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public String getInsertTableName()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public String getInsertColumnList()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public int getValueCount()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public String getValue(int index)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }
}
