package mellevex.tables;

/**
 * The rows of a table's data source; the current row's values are read by colid. The rows are
 * made on the first call of next() (generateResult), which then moves from row to row (nextRow).
 */
public abstract class Result
{
    protected FieldManager m_fieldManager;
    protected TableParams m_tableParams;
    /** The colids that identify a row. */
    protected String[] m_keyFields;
    /**
     * False until generateResult succeeds; reset clears it so the next next() makes the rows
     * again.
     */
    protected boolean m_hasResult;

    public Result(FieldManager fm, TableParams tp, String[] keyFields)
    {
        m_fieldManager = fm;
        m_tableParams = tp;
        m_keyFields = keyFields;
    }

    /** Moves to the next row; false after the last one. */
    public boolean next()
    {
        if (!m_hasResult)
            m_hasResult = generateResult();
        // A failed generateResult leaves the flag false, so it is tried again on each call.
        return m_hasResult && nextRow();
    }

    /** Starts again before the first row. */
    public void reset()
    {
        // Only the flag is cleared; the subclass makes its rows anew in generateResult.
        m_hasResult = false;
    }

    /** The number of rows of all pages. */
    public abstract int countAll();

    /** The current row's value of the field, or null when it has none. */
    public String getValue(String colid)
    {
        return getFieldValue(colid, null);
    }

    public String getValue(String colid, String dflt)
    {
        return getFieldValue(colid, dflt);
    }

    public FieldManager getFieldManager()
    {
        return m_fieldManager;
    }

    public String[] getIDFields()
    {
        return m_keyFields;
    }

    /** Makes the rows; false when there are none to read. */
    protected abstract boolean generateResult();

    protected abstract boolean nextRow();

    protected abstract String getFieldValue(String colid, String dflt);

    /**
     * One value per colid unless a subclass overrides this.
     */
    protected String[] getFieldValues(String colid)
    {
        return new String[] {getFieldValue(colid, null)};
    }
}
