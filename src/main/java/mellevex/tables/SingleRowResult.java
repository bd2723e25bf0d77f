package mellevex.tables;

import java.util.Properties;

/**
 * A result of one row, given as its values by colid; they can be read before and after next().
 */
public class SingleRowResult extends Result
{
    protected Properties m_row;
    private boolean m_read;

    public SingleRowResult(FieldManager fm, Properties row)
    {
        // No table params or key fields: the row needs neither.
        super(fm, null, null);
        m_row = row;
    }

    public int countAll()
    {
        return 1;
    }

    protected boolean generateResult()
    {
        m_read = false;
        return true;
    }

    protected boolean nextRow()
    {
        // True once after each generateResult, so reset makes the row readable again. Values come
        // from m_row, not from a cursor, so they read the same before and after.
        boolean first = !m_read;
        m_read = true;
        return first;
    }

    protected String getFieldValue(String colid, String dflt)
    {
        return m_row.getProperty(colid, dflt);
    }
}
