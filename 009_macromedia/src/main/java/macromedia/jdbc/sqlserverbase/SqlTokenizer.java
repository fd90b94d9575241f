package macromedia.jdbc.sqlserverbase;

/**
 * Splits SQL text into tokens (words, literals quoted with the given
 * characters, punctuation, the end of the text).
 */
public class SqlTokenizer
{
    /**
     * Starts on sql; text between two stringQuote or two identifierQuote
     * characters is one token.
     */
    public void tokenize(String sql, char stringQuote, char identifierQuote)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public SqlToken nextToken()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }
}
