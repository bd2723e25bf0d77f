package mellevex.expression;

/**
 * A value of an expression: its type ("string", "number", "datetime" as yyyyMMdd_HHmmss,
 * "interval" in seconds), the SQL that computes it and, where known, the value itself.
 */
public class IMExpression
{
    private final String m_type;
    private final String m_sql;
    /**
     * Null when only the SQL can give the value, as for a field; literals set it.
     */
    private final String m_value;

    public IMExpression(String type)
    {
        this(type, null, null);
    }

    public IMExpression(String type, String sql)
    {
        this(type, sql, null);
    }

    public IMExpression(String type, String sql, String value)
    {
        m_type = type;
        m_sql = sql;
        m_value = value;
    }

    public String getType()
    {
        return m_type;
    }

    public String getSQL()
    {
        return m_sql;
    }

    public String getValue()
    {
        return m_value;
    }
}
