/*
 * Parses one SQL text once, in the constructor, and answers questions about it afterwards. When a
 * translator is given and not pass-through, the text is tokenized and walked with the shared
 * cursor pos. translateText copies tokens, and translateEscape builds a Token node for each {...}
 * escape, recursing into nested escapes, and takes the translator's text for it. The translated
 * text is then tokenized again and split at bare '?' markers into parts; the statement count, verb
 * and kind come from the same pass. setParameterText fills the markers for getProcessedSql, which
 * the cursor and insert helpers re-tokenize, so their answers depend on the parameter text set
 * when they run.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQL text parsed for running: its kind (1 query, 2 procedure call,
 * 4 insert, 5 update, 6 delete, 0 other), verb, parameter markers, statement
 * count and the text sent to the server, its JDBC escapes translated by the
 * connection's EscapeTranslator.
 */
public class SqlStatement
{
    private final String originalSql;
    private final BaseExceptions exceptions;
    private final EscapeTranslator translator;

    /** The processed text between the parameter markers (one more than the markers). */
    private final List<String> parts = new ArrayList<String>();
    /**
     * One slot per marker; a null slot keeps the marker as "?" in getProcessedSql.
     */
    private String[] parameterText;
    /**
     * Stays 0 when the verb matches none of the kinds checked at the end of the constructor.
     */
    private int type;
    private String verb = "";
    private int statementCount;

    // the tokens of the text while its escapes are translated
    private List<SqlToken> tokens;
    /**
     * Index into tokens shared by translateText, translateEscape and nextSignificant; tokens is
     * set only during construction, so these helpers work only there.
     */
    private int pos;

    /**
     * Parses sql; translator null leaves the escapes as they are (escape
     * processing off). A malformed escape throws.
     */
    public SqlStatement(String sql, EscapeTranslator translator, BaseExceptions exceptions) throws SQLException
    {
        this.originalSql = sql;
        this.exceptions = exceptions;
        this.translator = translator;
        String text = sql;
        if (translator != null && !translator.isPassThrough()) {
            // Set before any translation so the translator reports its errors through the same
            // exceptions as the syntax errors here.
            translator.setExceptions(exceptions);
            tokens = tokenList(sql);
            pos = 0;
            text = translateText(false);
            tokens = null;
        }

        StringBuilder part = new StringBuilder();
        boolean statementHasText = false;
        // A '?' inside a string literal, quoted identifier or comment is part of that token, so
        // only bare markers (type 8) split the text into parts.
        List<SqlToken> list = tokenList(text);
        for (int i = 0; i < list.size(); i++) {
            SqlToken t = list.get(i);
            if (t.type == 8) {
                parts.add(part.toString());
                part.setLength(0);
                continue;
            }
            part.append(t.value);
            // The ';' ends a statement so the next text counts anew; a number right after it
            // (proc;1) keeps the statement going. list.get(i + 1) always exists because the list
            // ends with the end token. "select 1; select 2" counts 2, "select 1;" counts 1.
            if (t.type == 15 && list.get(i + 1).type != 16) {
                // (a ';' before a number numbers a procedure: proc;1)
                statementHasText = false;
            }
            else if (t.type != 17 && t.type != 2 && t.type != 6 && !statementHasText) {
                statementHasText = true;
                statementCount++;
            }
            if (t.type == 9 && verb.length() == 0) {
                verb = t.value;
            }
        }
        parts.add(part.toString());
        // Markers are one fewer than parts: "a ? b ? c" gives 3 parts and 2 markers.
        parameterText = new String[parts.size() - 1];

        String v = verb.toLowerCase();
        if (v.equals("select") || v.equals("with"))
            type = 1;
        else if (v.equals("exec") || v.equals("execute"))
            type = 2;
        else if (v.equals("insert"))
            type = 4;
        else if (v.equals("update"))
            type = 5;
        else if (v.equals("delete"))
            type = 6;
    }

    /**
     * Every list ends with exactly one end token (type 6); the loops here use it as their stop
     * sentinel. ' quotes literals and " quotes identifiers.
     */
    private static List<SqlToken> tokenList(String sql)
    {
        SqlTokenizer tk = new SqlTokenizer();
        tk.tokenize(sql, '\'', '"');
        List<SqlToken> list = new ArrayList<SqlToken>();
        SqlToken t;
        do {
            t = tk.nextToken();
            list.add(t);
        } while (t.type != 6);
        return list;
    }

    /**
     * The text from pos on with its escapes translated; inEscape stops after
     * the '}' that closes the escape being read.
     */
    private String translateText(boolean inEscape) throws SQLException
    {
        StringBuilder out = new StringBuilder();
        while (true) {
            SqlToken t = tokens.get(pos);
            if (t.type == 6) {
                if (inEscape)
                    throw syntaxError("missing '}'");
                return out.toString();
            }
            if (t.type == 13 && inEscape) {
                pos++;
                return out.toString();
            }
            // translateEscape moves pos past the escape's closing '}' itself, so pos is not
            // advanced here.
            if (t.type == 12)
                out.append(translateEscape());
            else {
                out.append(t.value);
                pos++;
            }
        }
    }

    /** Reads the escape that starts at pos ('{') and returns its translation. */
    private String translateEscape() throws SQLException
    {
        // start is kept so that an escape the translator leaves alone can be copied back verbatim
        // from tokens start to pos.
        int start = pos++;
        Token node = new Token(0, null);
        node.add(new Token(12, "{"));
        SqlToken keyword = nextSignificant();
        // The "{? = call p(...)}" form: '?' must be followed by '=' and then 'call', and the
        // node's children become "{", "?", "=", "call".
        if (keyword.type == 8) {
            node.add(new Token(8, "?"));
            if (nextSignificant().type != 7)
                throw syntaxError("'=' expected after '?'");
            node.add(new Token(7, "="));
            keyword = nextSignificant();
            if (keyword.type != 9 || !keyword.value.equalsIgnoreCase("call"))
                throw syntaxError("'call' expected");
        }
        // nextSignificant stops on the end token without passing it, so type 6 here means the text
        // ended inside the escape.
        if (keyword.type != 9)
            throw syntaxError(keyword.type == 6 ? "missing '}'" : "unknown escape " + keyword.value);
        node.add(new Token(9, keyword.value));

        // the rest of the escape, escapes nested in it already translated
        List<SqlToken> body = new ArrayList<SqlToken>();
        // A nested escape is translated first and stored as a single word token holding its text,
        // so the checks below treat {fn ltrim(x)} inside another escape as one word.
        while (true) {
            SqlToken t = tokens.get(pos);
            if (t.type == 6)
                throw syntaxError("missing '}'");
            if (t.type == 13) {
                pos++;
                break;
            }
            if (t.type == 12) {
                SqlToken e = new SqlToken();
                e.type = 9;
                e.value = translateEscape();
                body.add(e);
                continue;
            }
            body.add(t);
            pos++;
        }
        // words drops white space and comments for the shape checks, while body keeps them for the
        // verbatim text.
        List<SqlToken> words = significant(body);

        String k = keyword.value.toLowerCase();
        if (k.equals("fn")) {
            node.type = EscapeBase.FUNCTION;
            if (words.isEmpty() || words.get(0).type != 9)
                throw syntaxError("function name expected");
            String name = words.get(0).value;
            node.add(new Token(FunctionEscape.indexOfFunction(name), name));
            // SqlToken does not override equals, so indexOf finds this exact name token, and the
            // parameters are read from the token right after it.
            node.add(parameterList(body, body.indexOf(words.get(0)) + 1, "fn " + name));
        }
        else if (k.equals("d") || k.equals("t") || k.equals("ts")) {
            node.type = k.equals("d") ? EscapeBase.DATE : k.equals("t") ? EscapeBase.TIME : EscapeBase.TIMESTAMP;
            // Exactly one string literal of at least two characters ending in a quote; a lone
            // unterminated "'" ends with a quote but has length 1 and is rejected.
            if (words.size() != 1 || words.get(0).type != 14 || !words.get(0).value.endsWith("'")
                || words.get(0).value.length() < 2)
                throw syntaxError("{" + keyword.value + " '...'} expected");
            node.add(new Token(14, words.get(0).value));
        }
        else if (k.equals("escape")) {
            node.type = EscapeBase.ESCAPE;
            // Length 3 is quote, one character, quote, as in {escape '!'}; a doubled quote "''''"
            // has length 4 and is rejected.
            if (words.size() != 1 || words.get(0).type != 14 || words.get(0).value.length() != 3)
                throw syntaxError("{escape 'c'} expected");
            node.add(new Token(14, words.get(0).value));
        }
        else if (k.equals("oj")) {
            node.type = EscapeBase.OUTER_JOIN;
            StringBuilder join = new StringBuilder();
            for (SqlToken t : body)
                join.append(t.value);
            // The body is kept whole as one trimmed word; it is not checked.
            node.add(new Token(9, join.toString().trim()));
        }
        else if (k.equals("call")) {
            // The second child is '?' only in the "? = call" form; otherwise it is the keyword
            // token.
            node.type = (node.getFirstChild().getNextSibling().type == 8) ? EscapeBase.PROCEDURE_CALL
                : EscapeBase.CALL_ESCAPE;
            // the name: words, quoted identifiers, '.' and ';' with a number, up to '('
            StringBuilder name = new StringBuilder();
            int i = 0;
            // Leading white space is skipped and the name stops at the first other token, so "
            // dbo.p;1 (?)" gives "dbo.p;1". A leading comment ends the loop with an empty name,
            // which throws.
            for (; i < body.size(); i++) {
                SqlToken t = body.get(i);
                if (t.type == 9 || t.type == 4 || t.type == 5 || t.type == 15 || t.type == 16)
                    name.append(t.value);
                else if (t.type != 17 || name.length() > 0)
                    break;
            }
            if (name.length() == 0)
                throw syntaxError("procedure name expected");
            node.add(new Token(9, name.toString()));
            node.add(parameterList(body, i, "call " + name));
        }
        else
            throw syntaxError("unknown escape " + keyword.value);

        translator.translate(node, null);
        String text = translator.getEscapeText();
        if (text == null) {
            // not translated: the escape as it was written
            StringBuilder written = new StringBuilder();
            // This copies the raw tokens, so escapes nested in this one also come back
            // untranslated.
            for (int i = start; i < pos; i++)
                written.append(tokens.get(i).value);
            text = written.toString();
        }
        return text;
    }

    /**
     * The parameter list node of body from index from: nothing, or "(" the
     * parameters separated by ",")" and nothing after it. Its children: value
     * tokens (1024) holding the tokens of each parameter, separators (1019).
     */
    private Token parameterList(List<SqlToken> body, int from, String what) throws SQLException
    {
        Token list = new Token(0, null);
        List<SqlToken> rest = significant(body.subList(from, body.size()));
        if (rest.isEmpty())
            return list;
        // The first significant token must be '(' and the last ')', so "p(?) x" fails.
        if (rest.get(0).type != 10 || rest.get(rest.size() - 1).type != 11)
            throw syntaxError("(...) expected after " + what);
        int i = body.indexOf(rest.get(0)) + 1;
        int end = body.lastIndexOf(rest.get(rest.size() - 1));
        // "( )" gives the empty list, like no list at all.
        if (significant(body.subList(i, end)).isEmpty())
            return list;
        // depth tracks nested parentheses so commas inside them, as in f(a, b), do not split
        // parameters.
        int depth = 0;
        Token value = list.add(new Token(1024, null));
        for (; i < end; i++) {
            SqlToken t = body.get(i);
            if (t.type == 10)
                depth++;
            else if (t.type == 11 && --depth < 0)
                throw syntaxError("unbalanced ')' in " + what);
            if (t.type == 1 && depth == 0) {
                // Rejects a comma with nothing before it, as in "(?,,?)" or "(, ?)".
                if (value.getFirstChild() == null || significantChildren(value) == 0)
                    throw syntaxError("empty parameter in " + what);
                list.add(new Token(1019, ","));
                value = list.add(new Token(1024, null));
                continue;
            }
            // Copies every token, white space included, into the current parameter.
            value.add(new Token(t.type, t.value));
        }
        // The last parameter is checked here: "(?, )" fails as an empty parameter.
        if (depth != 0 || significantChildren(value) == 0)
            throw syntaxError((depth != 0) ? "unbalanced '(' in " + what : "empty parameter in " + what);
        return list;
    }

    private static int significantChildren(Token value)
    {
        int n = 0;
        for (Token t = value.getFirstChild(); t != null; t = t.getNextSibling())
            if (t.type != 17 && t.type != 2)
                n++;
        return n;
    }

    private static List<SqlToken> significant(List<SqlToken> list)
    {
        List<SqlToken> result = new ArrayList<SqlToken>();
        for (SqlToken t : list)
            if (t.type != 17 && t.type != 2)
                result.add(t);
        return result;
    }

    private SqlToken nextSignificant()
    {
        SqlToken t = tokens.get(pos);
        // The end token is neither white space nor a comment, so this loop always stops at it.
        while (t.type == 17 || t.type == 2)
            t = tokens.get(++pos);
        // At the end the cursor stays put, so later calls keep returning the end token.
        if (t.type != 6)
            pos++;
        return t;
    }

    private SQLException syntaxError(String what)
    {
        // Only builds error 6010 with the message; callers throw it.
        return exceptions.getException(6010, new String[] {what});
    }

    public int getType()
    {
        return type;
    }

    public String getVerb()
    {
        return verb;
    }

    public String getOriginalSql()
    {
        return originalSql;
    }

    /** The text for the server: escapes translated, markers replaced by setParameterText. */
    public String getProcessedSql()
    {
        // Parts and parameter text alternate; with parts "values (" and ")" and text "5" for
        // marker 0, the result is "values (5)".
        StringBuilder sql = new StringBuilder(parts.get(0));
        for (int i = 0; i < parameterText.length; i++) {
            sql.append(parameterText[i] == null ? "?" : parameterText[i]);
            sql.append(parts.get(i + 1));
        }
        return sql.toString();
    }

    public int getStatementCount()
    {
        return statementCount;
    }

    public int getParameterCount()
    {
        return parameterText.length;
    }

    /** The text between the previous marker (or the start) and marker index (0-based). */
    public String getTextBeforeParameter(int index)
    {
        // Index may run from 0 to the marker count; index equal to the count gives the text after
        // the last marker.
        return parts.get(index);
    }

    /** The text that stands for marker index (0-based) in getProcessedSql. */
    public void setParameterText(int index, String text)
    {
        // Index must be below the marker count, or the array access throws.
        parameterText[index] = text;
    }

    /** A query needs a server cursor when it asks for an updatable one. */
    public boolean requiresServerCursor()
    {
        return requiresUpdatableCursor();
    }

    /** A query ending in FOR UPDATE [OF columns] needs an updatable cursor. */
    public boolean requiresUpdatableCursor()
    {
        // Only queries are checked. "for" followed by "update" as consecutive words anywhere
        // matches, also inside parentheses or with a comment between them, since comments are
        // dropped.
        if (type != 1)
            return false;
        List<SqlToken> words = significant(tokenList(getProcessedSql()));
        for (int i = 0; i + 1 < words.size(); i++) {
            if (words.get(i).type == 9 && words.get(i).value.equalsIgnoreCase("for")
                && words.get(i + 1).type == 9 && words.get(i + 1).value.equalsIgnoreCase("update"))
                return true;
        }
        return false;
    }

    /**
     * The table a cursor on this query changes (ServerCursorTds' table name):
     * the one table of its FROM clause; null for a join, several tables or none.
     */
    public String getUpdateColumns(BaseConnectionProperties properties)
    {
        // Only the first FROM outside parentheses counts, and subqueries are skipped by depth.
        // "select a from dbo.t where x = ?" gives "dbo.t"; a ',' or JOIN after the name gives
        // null; WHERE, GROUP, ORDER, UNION or FOR ends the search.
        if (type != 1)
            return null;
        List<SqlToken> words = significant(tokenList(getProcessedSql()));
        StringBuilder table = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < words.size(); i++) {
            String v = words.get(i).value;
            depth += v.equals("(") ? 1 : v.equals(")") ? -1 : 0;
            if (depth != 0)
                continue;
            if (table.length() == 0 && words.get(i).type == 9 && v.equalsIgnoreCase("from")) {
                // Takes words and quoted identifiers joined by '.', so a name such as dbo.t or a
                // quoted schema-qualified name is read whole.
                while (i + 1 < words.size() && (words.get(i + 1).type == 9 || words.get(i + 1).type == 4)) {
                    table.append(words.get(++i).value);
                    if (i + 1 >= words.size() || words.get(i + 1).type != 5)
                        break;
                    table.append(words.get(++i).value);
                }
            }
            else if (table.length() > 0 && (words.get(i).type == 1 || v.equalsIgnoreCase("join")))
                return null;
            else if (table.length() > 0 && (v.equalsIgnoreCase("where") || v.equalsIgnoreCase("group")
                || v.equalsIgnoreCase("order") || v.equalsIgnoreCase("union") || v.equalsIgnoreCase("for")))
                break;
        }
        return table.length() == 0 ? null : table.toString();
    }

    public String getInsertTableName()
    {
        List<String> p = insertParts();
        return p.isEmpty() ? null : p.get(0);
    }

    public String getInsertColumnList()
    {
        List<String> p = insertParts();
        return p.isEmpty() ? null : p.get(1);
    }

    public int getValueCount()
    {
        // The table and the column list come first, so an empty result gives 0.
        return Math.max(0, insertParts().size() - 2);
    }

    /** Value index (from 1) of the VALUES list, as written. */
    public String getValue(int index)
    {
        // Index 1 is element 2, the first value; an index outside the list throws.
        return insertParts().get(index + 1);
    }

    // INSERT [INTO] table (columns) VALUES (values): the table, the column list, then each value; empty otherwise
    private List<String> insert;

    private List<String> insertParts()
    {
        // The result is cached on first use, so markers set later through setParameterText do not
        // change it.
        if (insert != null) {
            return insert;
        }
        insert = new ArrayList<String>();
        List<SqlToken> k = new ArrayList<SqlToken>();
        for (SqlToken t : tokenList(getProcessedSql())) {
            if (t.type != 2 && t.type != 17) {
                k.add(t);
            }
        }
        int i = 0;
        // k always holds at least the end token, so k.get(0) exists.
        if (!k.get(i++).value.equalsIgnoreCase("insert")) {
            return insert;
        }
        if (k.get(i).type == 9 && k.get(i).value.equalsIgnoreCase("into")) {
            i++;
        }
        StringBuilder table = new StringBuilder();
        // The column list is required: in "insert t values (...)" this loop takes VALUES into the
        // table name, and the result stays empty.
        while (k.get(i).type == 9 || k.get(i).type == 4 || k.get(i).type == 5) {
            table.append(k.get(i++).value);
        }
        List<String> columns = new ArrayList<String>();
        i = list(k, i, columns);
        if (table.length() == 0 || i < 0 || !k.get(i).value.equalsIgnoreCase("values")) {
            return insert;
        }
        List<String> values = new ArrayList<String>();
        i = list(k, i + 1, values);
        // Only the end of the text or a ';' may follow the values list.
        if (i < 0 || k.get(i).type != 6 && k.get(i).type != 15) {
            return insert;
        }
        insert.add(table.toString());
        // Items are tokens joined by single spaces: values "(?, f(1,2))" give "?" and "f ( 1 , 2
        // )".
        insert.add(String.join(", ", columns));
        insert.addAll(values);
        return insert;
    }

    // A parenthesized list from token i: its items (their tokens joined by spaces); gives the token after it, or -1
    private static int list(List<SqlToken> k, int i, List<String> items)
    {
        if (!k.get(i).value.equals("(")) {
            return -1;
        }
        StringBuilder item = new StringBuilder();
        // Stops on the end token, returning -1 for an unclosed list; "()" yields one empty item.
        for (int depth = 0; k.get(++i).type != 6; ) {
            String v = k.get(i).value;
            if (depth == 0 && (v.equals(",") || v.equals(")"))) {
                items.add(item.toString());
                item.setLength(0);
                if (v.equals(")")) {
                    return i + 1;
                }
                continue;
            }
            depth += v.equals("(") ? 1 : v.equals(")") ? -1 : 0;
            item.append(item.length() == 0 ? "" : " ").append(v);
        }
        return -1;
    }
}
