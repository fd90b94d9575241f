package macromedia.jdbc.sqlserverbase;

/**
 * Splits SQL text into tokens (words, literals quoted with the given
 * characters, punctuation, the end of the text). The values of the tokens,
 * put one after the other, give the text back. Types: 1 ',', 2 comment,
 * 3 other punctuation, 4 quoted identifier, 5 '.', 6 end of the text, 7 '=',
 * 8 '?', 9 word, 10 '(', 11 ')', 12 '{', 13 '}', 14 string literal,
 * 15 ';', 16 number, 17 white space.
 */
public class SqlTokenizer
{
    private String sql;
    private char stringQuote;
    private char identifierQuote;
    private int pos;

    /**
     * Starts on sql; text between two stringQuote or two identifierQuote
     * characters is one token.
     */
    public void tokenize(String sql, char stringQuote, char identifierQuote)
    {
        this.sql = sql;
        this.stringQuote = stringQuote;
        this.identifierQuote = identifierQuote;
        this.pos = 0;
    }

    public SqlToken nextToken()
    {
        SqlToken token = new SqlToken();
        int start = pos;
        int n = sql.length();
        if (pos >= n) {
            token.type = 6;
            token.value = "";
            return token;
        }
        char c = sql.charAt(pos);
        if (Character.isWhitespace(c)) {
            while (pos < n && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            token.type = 17;
        }
        else if (c == '-' && sql.startsWith("--", pos)) {
            int end = sql.indexOf('\n', pos);
            pos = (end < 0) ? n : end;
            token.type = 2;
        }
        else if (c == '/' && sql.startsWith("/*", pos)) {
            int end = sql.indexOf("*/", pos + 2);
            pos = (end < 0) ? n : end + 2;
            token.type = 2;
        }
        else if (c == stringQuote || c == identifierQuote || c == '[') {
            char close = (c == '[') ? ']' : c;
            pos++;
            while (pos < n) {
                if (sql.charAt(pos++) == close) {
                    // a doubled quote stands for itself
                    if (pos < n && sql.charAt(pos) == close)
                        pos++;
                    else
                        break;
                }
            }
            token.type = (c == stringQuote) ? 14 : 4;
        }
        else if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(sql.charAt(pos + 1)))) {
            while (pos < n && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                pos++;
            if (pos < n && (sql.charAt(pos) == 'e' || sql.charAt(pos) == 'E')) {
                int p = pos + 1;
                if (p < n && (sql.charAt(p) == '+' || sql.charAt(p) == '-'))
                    p++;
                if (p < n && Character.isDigit(sql.charAt(p))) {
                    pos = p;
                    while (pos < n && Character.isDigit(sql.charAt(pos)))
                        pos++;
                }
            }
            token.type = 16;
        }
        else if (isWordChar(c)) {
            while (pos < n && isWordChar(sql.charAt(pos)))
                pos++;
            token.type = 9;
        }
        else {
            pos++;
            token.type = PUNCTUATION.indexOf(c) < 0 ? 3 : PUNCTUATION_TYPES[PUNCTUATION.indexOf(c)];
        }
        token.value = sql.substring(start, pos);
        return token;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static final String PUNCTUATION = ",.=?(){};";
    private static final int[] PUNCTUATION_TYPES = { 1, 5, 7, 8, 10, 11, 12, 13, 15 };
}
