package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.number.IMTypeDateTimeInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an expression: a function call Name(arg, ...) of the function class
 * IMExpressionFunction&lt;Name&gt;, "(arg)" for the function Empty, a colid that the context knows,
 * or a quoted literal ('' for a quote inside it). A literal of digits is a number, one of the
 * form "[D d. ]HH:MM:SS" an interval, yyyyMMdd_HHmmss a datetime, any other a string.
 * E.g. Add(0ZSS,'01:00:00') is the field 0ZSS an hour later.
 */
public class IMExpressionEvaluator
{
    private static final String DATETIME_FORMAT = "'%Y%m%d_%H%i%s'";
    /**
     * The parse state lives in fields, so one instance must not parse two expressions at once.
     */
    private String m_expr;
    private int m_pos;

    /**
     * The type and the SQL of the expression; a datetime comes as yyyyMMdd_HHmmss. Throws
     * IMException with the evaluator's or the function's error text.
     */
    public IMExpression getExpressionSQL(String expr, IMExpressionContext ctx) throws IMException
    {
        if (expr == null)
            throw new IMException("No expression");
        m_expr = expr;
        m_pos = 0;
        IMExpression result = parse(ctx);
        // Text left after a whole expression is an error, e.g. "0ZSS 0ZST".
        if (skipBlanks() < m_expr.length())
            throw error("end of the expression expected");
        if ("datetime".equals(result.getType()))
            return new IMExpression("datetime", " DATE_FORMAT(" + result.getSQL() + "," + DATETIME_FORMAT + ") ");
        return result;
    }

    private IMException error(String text)
    {
        // Position is 1-based.
        return new IMException("Error in expression '" + m_expr.trim() + "' at position " + (m_pos + 1) + ": " + text);
    }

    private int skipBlanks()
    {
        while (m_pos < m_expr.length() && Character.isWhitespace(m_expr.charAt(m_pos)))
            m_pos++;
        return m_pos;
    }

    private IMExpression parse(IMExpressionContext ctx) throws IMException
    {
        if (skipBlanks() == m_expr.length())
            throw error("a function, a field or a literal expected");
        char c = m_expr.charAt(m_pos);
        if (c == '\'')
            return literal();
        // A bare parenthesis calls Empty, so "(x)" reads as Empty(x); call steps over the '('.
        if (c == '(')
            return call("Empty", ctx);
        int start = m_pos;
        // Names are letters and digits only, so a colid may begin with a digit, as 0ZSS does.
        while (m_pos < m_expr.length() && Character.isLetterOrDigit(m_expr.charAt(m_pos)))
            m_pos++;
        if (start == m_pos)
            throw error("unexpected '" + c + "'");
        String name = m_expr.substring(start, m_pos);
        // Blanks may stand between a name and its '('; without a '(' the name is a field.
        if (skipBlanks() < m_expr.length() && m_expr.charAt(m_pos) == '(')
            return call(name, ctx);
        return ctx.getFieldSQL(name);
    }

    /** The call of the function at the opening parenthesis. */
    private IMExpression call(String name, IMExpressionContext ctx) throws IMException
    {
        IMExpressionFunction function;
        try {
            // The name completes the class name, e.g. Add gives IMExpressionFunctionAdd; a class
            // that is missing, can't be made or is of another type reads as unknown.
            function = (IMExpressionFunction) Class.forName(IMExpressionFunction.class.getName() + name).newInstance();
        } catch (Exception e) {
            throw error("unknown function '" + name + "'");
        }
        m_pos++;
        List<IMExpression> args = new ArrayList<IMExpression>();
        // "Name()" passes no arguments.
        if (skipBlanks() < m_expr.length() && m_expr.charAt(m_pos) == ')')
            m_pos++;
        else
            for (boolean more = true; more; m_pos++) {
                args.add(parse(ctx));
                if (skipBlanks() == m_expr.length() || ",)".indexOf(m_expr.charAt(m_pos)) < 0)
                    throw error("',' or ')' expected");
                more = m_expr.charAt(m_pos) == ',';
            }
        // The function checks the number and types of the arguments.
        return function.getSQL(args.toArray(new IMExpression[0]));
    }

    private IMExpression literal() throws IMException
    {
        StringBuilder text = new StringBuilder();
        // Stops at a lone quote; a doubled quote adds one quote and skips the second. Past the end
        // startsWith is false, so the body runs and reports the missing quote.
        for (m_pos++; !m_expr.startsWith("'", m_pos) || m_expr.startsWith("''", m_pos); m_pos++) {
            if (m_pos >= m_expr.length())
                throw error("literal without its closing quote");
            text.append(m_expr.charAt(m_pos));
            if (m_expr.charAt(m_pos) == '\'')
                m_pos++;
        }
        m_pos++;
        String s = text.toString();
        if (s.matches("\\d{8}_\\d{6}"))
            return new IMExpression("datetime", "STR_TO_DATE('" + s + "'," + DATETIME_FORMAT + ")", s);
        // A number's SQL is its digits as they stand, e.g. '-12' gives -12.
        if (s.matches("-?\\d+"))
            return new IMExpression("number", s, s);
        if (s.matches("(\\d+ d\\. )?\\d+:\\d+:\\d+")) {
            String seconds = new IMTypeDateTimeInterval().canonize(s);
            return new IMExpression("interval", seconds, seconds);
        }
        // Backslashes are doubled before quotes are escaped, so the escaping backslashes stay
        // single: a'b\ becomes 'a\'b\\'.
        return new IMExpression("string", "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'", s);
    }
}
