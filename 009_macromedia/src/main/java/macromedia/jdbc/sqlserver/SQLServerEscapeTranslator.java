/*
 * Rewrites JDBC escape clauses as T-SQL text, with one method for each kind of escape.
 * translateFunctionEscape turns each scalar function into a T-SQL expression, built from the
 * parameter texts that args returns after checking their count. split, datePart and sqlType parse
 * keyword forms, interval names and type names. Any parse or count failure becomes an SQLException
 * from error. Date/time literals are checked against regular expressions before being wrapped in
 * CONVERT.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.CallEscape;
import macromedia.jdbc.sqlserverbase.EscapeBase;
import macromedia.jdbc.sqlserverbase.EscapeClause;
import macromedia.jdbc.sqlserverbase.EscapeTranslator;
import macromedia.jdbc.sqlserverbase.FunctionEscape;
import macromedia.jdbc.sqlserverbase.OuterJoinEscape;
import macromedia.jdbc.sqlserverbase.SqlToken;
import macromedia.jdbc.sqlserverbase.SqlTokenizer;
import macromedia.jdbc.sqlserverbase.StringValue;
import macromedia.jdbc.sqlserverbase.TimestampEscape;

/**
 * The JDBC escapes in T-SQL: {fn ...} as SQL Server's functions, {d}/{t}/{ts}
 * as CONVERT of the literal, {oj ...} as its join, {call ...} and
 * {? = call ...} as EXEC, {escape 'c'} as ESCAPE 'c'.
 */
public class SQLServerEscapeTranslator extends EscapeTranslator {

    @Override
    public String translateCallEscape(CallEscape v) throws SQLException {
        // A return parameter adds "? = " before the name. Parameters are appended after one space,
        // and a call with none yields just "EXEC name".
        StringBuilder sql = new StringBuilder("EXEC ");
        if (v.hasReturnValue()) {
            sql.append("? = ");
        }
        sql.append(v.getProcedureName());
        if (v.getParameterCount() > 0) {
            sql.append(' ').append(v.getParameterList());
        }
        return sql.toString();
    }

    @Override
    public String translateFunctionEscape(FunctionEscape v) throws SQLException {
        String[] p;
        switch (v.getFunctionType()) {
            // string
            case FunctionEscape.BIT_LENGTH:
                // DATALENGTH counts bytes, so times 8 gives bits. The outer parentheses keep the
                // product whole inside a larger expression.
                return "(DATALENGTH(" + args(v, 1)[0] + ") * 8)";
            case FunctionEscape.CHAR_LENGTH:
            case FunctionEscape.CHARACTER_LENGTH:
            case FunctionEscape.LENGTH:
                return "LEN(" + args(v, 1)[0] + ")";
            case FunctionEscape.OCTET_LENGTH:
                return "DATALENGTH(" + args(v, 1)[0] + ")";
            case FunctionEscape.CONCAT:
                p = args(v, 2);
                // T-SQL joins strings with +. The parentheses stop surrounding operators from
                // splitting the sum.
                return "(" + p[0] + " + " + p[1] + ")";
            case FunctionEscape.INSERT:
                // args is called only for its count check. The parameter list goes to STUFF
                // unchanged, because STUFF takes the same four arguments in INSERT's order.
                args(v, 4);
                return "STUFF(" + v.getParameterList() + ")";
            case FunctionEscape.LCASE:
                return "LOWER(" + args(v, 1)[0] + ")";
            case FunctionEscape.UCASE:
                return "UPPER(" + args(v, 1)[0] + ")";
            case FunctionEscape.LOCATE:
                // Three arguments pass unchecked; any other count must be exactly 2, so 1 or 4
                // arguments throw.
                if (v.getParameterCount() != 3) {
                    args(v, 2);
                }
                return "CHARINDEX(" + v.getParameterList() + ")";
            case FunctionEscape.POSITION:
                // POSITION arrives as a single parameter "a IN b". split cuts it at IN, giving
                // CHARINDEX(a, b).
                p = split(args(v, 1)[0], "IN", v);
                return "CHARINDEX(" + p[0] + ", " + p[1] + ")";
            case FunctionEscape.REPEAT:
                return "REPLICATE(" + join(args(v, 2)) + ")";
            case FunctionEscape.SUBSTRING:
                if (v.getParameterCount() == 2) {
                    p = args(v, 2);
                    // With no length given, LEN of the whole string is used. From any start this
                    // reaches past the end, so the rest of the string is returned.
                    return "SUBSTRING(" + p[0] + ", " + p[1] + ", LEN(" + p[0] + "))";
                }
                return "SUBSTRING(" + join(args(v, 3)) + ")";

            // numeric
            case FunctionEscape.ATAN2:
                return "ATN2(" + join(args(v, 2)) + ")";
            case FunctionEscape.MOD:
                p = args(v, 2);
                // Each operand is parenthesized so that MOD(a + b, c) becomes ((a + b) % (c)) and
                // not a + (b % c).
                return "((" + p[0] + ") % (" + p[1] + "))";
            case FunctionEscape.TRUNCATE:
                // ROUND with a non-zero third argument truncates instead of rounding.
                return "ROUND(" + join(args(v, 2)) + ", 1)";
            case FunctionEscape.SINH:
                p = args(v, 1);
                // sinh x = (e^x - e^-x) / 2. The argument text appears twice in the result.
                return "((EXP(" + p[0] + ") - EXP(-(" + p[0] + "))) / 2)";
            case FunctionEscape.COSH:
                p = args(v, 1);
                return "((EXP(" + p[0] + ") + EXP(-(" + p[0] + "))) / 2)";
            case FunctionEscape.TANH:
                p = args(v, 1);
                // tanh x = (e^2x - 1) / (e^2x + 1).
                return "((EXP(2 * (" + p[0] + ")) - 1) / (EXP(2 * (" + p[0] + ")) + 1))";
            case FunctionEscape.ATANH:
                p = args(v, 1);
                // atanh x = ln((1 + x) / (1 - x)) / 2. T-SQL LOG with one argument is the natural
                // logarithm.
                return "(LOG((1 + (" + p[0] + ")) / (1 - (" + p[0] + "))) / 2)";

            // time and date
            case FunctionEscape.CURDATE:
            case FunctionEscape.CURRENT_DATE:
                // args(v, 0) rejects any argument given to these no-argument functions.
                args(v, 0);
                return "CONVERT(DATE, GETDATE())";
            case FunctionEscape.CURTIME:
            case FunctionEscape.CURRENT_TIME:
                args(v, 0);
                return "CONVERT(TIME, GETDATE())";
            case FunctionEscape.NOW:
            case FunctionEscape.CURRENT_TIMESTAMP:
                args(v, 0);
                return "GETDATE()";
            case FunctionEscape.DAYNAME:
                // DATENAME gives the day's name as text, while the DATEPART cases below give
                // numbers.
                return "DATENAME(dw, " + args(v, 1)[0] + ")";
            case FunctionEscape.MONTHNAME:
                return "DATENAME(mm, " + args(v, 1)[0] + ")";
            case FunctionEscape.DAYOFMONTH:
                return "DATEPART(dd, " + args(v, 1)[0] + ")";
            case FunctionEscape.DAYOFWEEK:
                return "DATEPART(dw, " + args(v, 1)[0] + ")";
            case FunctionEscape.DAYOFYEAR:
                return "DATEPART(dy, " + args(v, 1)[0] + ")";
            case FunctionEscape.HOUR:
                return "DATEPART(hh, " + args(v, 1)[0] + ")";
            case FunctionEscape.MINUTE:
                return "DATEPART(mi, " + args(v, 1)[0] + ")";
            case FunctionEscape.SECOND:
                return "DATEPART(ss, " + args(v, 1)[0] + ")";
            case FunctionEscape.MONTH:
                return "DATEPART(mm, " + args(v, 1)[0] + ")";
            case FunctionEscape.QUARTER:
                return "DATEPART(qq, " + args(v, 1)[0] + ")";
            case FunctionEscape.WEEK:
                return "DATEPART(wk, " + args(v, 1)[0] + ")";
            case FunctionEscape.YEAR:
                return "DATEPART(yy, " + args(v, 1)[0] + ")";
            case FunctionEscape.EXTRACT:
                // EXTRACT arrives as a single "field FROM source" parameter. For example, "YEAR
                // FROM d" splits into YEAR and d, and datePart maps YEAR to yy, giving
                // DATEPART(yy, d).
                p = split(args(v, 1)[0], "FROM", v);
                return "DATEPART(" + datePart(p[0], v) + ", " + p[1] + ")";
            case FunctionEscape.TIMESTAMPADD:
                p = args(v, 3);
                // TIMESTAMPADD and DATEADD take interval, count and timestamp in the same order,
                // so only the interval needs mapping. TIMESTAMPDIFF and DATEDIFF are likewise in
                // the same order.
                return "DATEADD(" + datePart(p[0], v) + ", " + p[1] + ", " + p[2] + ")";
            case FunctionEscape.TIMESTAMPDIFF:
                p = args(v, 3);
                return "DATEDIFF(" + datePart(p[0], v) + ", " + p[1] + ", " + p[2] + ")";

            // system
            case FunctionEscape.DATABASE:
                args(v, 0);
                return "DB_NAME()";
            case FunctionEscape.USER:
                args(v, 0);
                return "USER_NAME()";
            case FunctionEscape.IFNULL:
                return "ISNULL(" + join(args(v, 2)) + ")";

            // conversion
            case FunctionEscape.CONVERT:
                p = args(v, 2);
                // JDBC puts the value first and T-SQL puts the type first, so the order is
                // swapped: CONVERT(x, SQL_VARCHAR) becomes CONVERT(VARCHAR(MAX), x).
                return "CONVERT(" + sqlType(p[1], v) + ", " + p[0] + ")";

            default:
                // the same function in T-SQL (ABS, ASCII, LEFT, REPLACE, SOUNDEX, ...)
                return v.getFunctionCall();
        }
    }

    @Override
    public String translateTimestampEscape(TimestampEscape v) throws SQLException {
        // The literal is trimmed before matching, so surrounding spaces are accepted but dropped.
        String value = v.getValue().trim();
        String date = "\\d{4}-\\d{1,2}-\\d{1,2}";
        String time = "\\d{1,2}:\\d{1,2}:\\d{1,2}";
        switch (v.getType()) {
            case EscapeBase.DATE:
                // The patterns check only the layout of the digits, with one or two for month, day
                // and time fields, and not their ranges.
                if (value.matches(date)) {
                    return "CONVERT(DATE, '" + value + "')";
                }
                break;
            case EscapeBase.TIME:
                if (value.matches(time)) {
                    return "CONVERT(TIME, '" + value + "')";
                }
                break;
            default:
                // Any type other than DATE or TIME is taken as a timestamp: a date, one space, a
                // time and an optional fraction of up to 9 digits.
                if (value.matches(date + " " + time + "(\\.\\d{0,9})?")) {
                    // DATETIME2 keeps 7 digits of the fraction
                    int dot = value.indexOf('.');
                    // length - dot counts the dot plus the fraction digits, so more than 8 means
                    // more than 7 digits. A fraction of 9 digits gives 10, and substring(0, dot +
                    // 8) keeps the dot and the first 7 digits.
                    if (dot > 0 && value.length() - dot > 8) {
                        value = value.substring(0, dot + 8);
                    }
                    return "CONVERT(DATETIME2, '" + value + "')";
                }
        }
        // A DATE or TIME literal that fails its pattern breaks out of the switch and ends here,
        // like a malformed timestamp.
        throw error("invalid date/time literal '" + value + "'");
    }

    @Override
    public String translateEscapeClause(EscapeClause v) throws SQLException {
        return "ESCAPE '" + v.getEscapeChar() + "'";
    }

    @Override
    public String translateNativeEscape(StringValue v) throws SQLException {
        return v.getStringValue();
    }

    @Override
    public String translateOuterJoin(OuterJoinEscape v) throws SQLException {
        return v.getJoinText();
    }

    /** The n parameters of v; another count is a syntax error. */
    private String[] args(FunctionEscape v, int n) throws SQLException {
        // getParameter counts from 1, so slot i holds parameter i+1. The exact count guarantees
        // every fixed index the callers use.
        if (v.getParameterCount() != n) {
            throw error("{fn " + v.getFunctionName() + "} takes " + n + " argument(s)");
        }
        String[] p = new String[n];
        for (int i = 0; i < n; i++) {
            p[i] = v.getParameter(i + 1).toString();
        }
        return p;
    }

    private static String join(String[] p) {
        return String.join(", ", p);
    }

    /** Splits "a KEYWORD b" at the keyword outside parentheses and literals. */
    private String[] split(String text, String keyword, FunctionEscape v) throws SQLException {
        SqlTokenizer tk = new SqlTokenizer();
        tk.tokenize(text, '\'', '"');
        StringBuilder before = new StringBuilder();
        int depth = 0;
        // The scan stops at a token of type 6. Types 10 and 11 raise and lower the depth, so a
        // type 9 token matching the keyword, ignoring case, counts only at depth 0.
        for (SqlToken t = tk.nextToken(); t.type != 6; t = tk.nextToken()) {
            if (t.type == 10) {
                depth++;
            }
            else if (t.type == 11) {
                depth--;
            }
            else if (depth == 0 && t.type == 9 && t.value.equalsIgnoreCase(keyword)) {
                // before holds the text of the earlier tokens, so its length plus the keyword's
                // length is where the remainder starts. This relies on the token values joining
                // back into text.
                String after = text.substring(before.length() + t.value.length()).trim();
                // A keyword with nothing on one side is not a split point. Scanning continues, and
                // the keyword is appended to before so later offsets stay right.
                if (before.toString().trim().length() > 0 && after.length() > 0) {
                    return new String[] {before.toString().trim(), after};
                }
            }
            before.append(t.value);
        }
        // Reached when no top-level keyword has non-empty text on both sides.
        throw error("{fn " + v.getFunctionName() + "(... " + keyword + " ...)} expected");
    }

    /**
     * Pairs of a JDBC interval name followed by its T-SQL datepart, read two at a time.
     */
    private static final String[] INTERVALS = {"FRAC_SECOND", "ns", "SECOND", "ss", "MINUTE", "mi",
        "HOUR", "hh", "DAY", "dd", "WEEK", "wk", "MONTH", "mm", "QUARTER", "qq", "YEAR", "yy"};

    /** The DATEPART name of a JDBC interval (SQL_TSI_DAY or DAY). */
    private String datePart(String interval, FunctionEscape v) throws SQLException {
        // Case and an SQL_TSI_ prefix are ignored: "sql_tsi_month" becomes MONTH, which maps to
        // mm.
        String name = interval.toUpperCase();
        if (name.startsWith("SQL_TSI_")) {
            name = name.substring(8);
        }
        for (int i = 0; i < INTERVALS.length; i += 2) {
            if (INTERVALS[i].equals(name)) {
                return INTERVALS[i + 1];
            }
        }
        throw error("unknown interval " + interval + " in {fn " + v.getFunctionName() + "}");
    }

    /**
     * Pairs of a JDBC type name followed by its T-SQL type. Variable-length and long types map to
     * (MAX) forms, DOUBLE to FLOAT, TIMESTAMP to DATETIME2 and GUID to UNIQUEIDENTIFIER.
     */
    private static final String[] TYPES = {"BIGINT", "BIGINT", "BINARY", "BINARY", "BIT", "BIT", "CHAR", "CHAR",
        "DATE", "DATE", "DECIMAL", "DECIMAL", "DOUBLE", "FLOAT", "FLOAT", "FLOAT", "INTEGER", "INT",
        "LONGVARBINARY", "VARBINARY(MAX)", "LONGVARCHAR", "VARCHAR(MAX)", "NUMERIC", "NUMERIC", "REAL", "REAL",
        "SMALLINT", "SMALLINT", "TIME", "TIME", "TIMESTAMP", "DATETIME2", "TINYINT", "TINYINT",
        "VARBINARY", "VARBINARY(MAX)", "VARCHAR", "VARCHAR(MAX)", "WCHAR", "NCHAR", "WLONGVARCHAR", "NVARCHAR(MAX)",
        "WVARCHAR", "NVARCHAR(MAX)", "GUID", "UNIQUEIDENTIFIER"};

    /** The T-SQL type of a {fn convert} type (SQL_VARCHAR or VARCHAR). */
    private String sqlType(String type, FunctionEscape v) throws SQLException {
        // An SQL_ prefix is stripped after upper-casing, so "sql_wvarchar" and "WVARCHAR" both
        // give NVARCHAR(MAX).
        String name = type.toUpperCase();
        if (name.startsWith("SQL_")) {
            name = name.substring(4);
        }
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(name)) {
                return TYPES[i + 1];
            }
        }
        throw error("unknown type " + type + " in {fn convert}");
    }

    private SQLException error(String what) {
        // Every translation failure shares code 6010, with the message text as its only argument.
        return exceptions.getException(6010, new String[] {what});
    }
}
