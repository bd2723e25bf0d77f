package mellevex.tables;

/**
 * The rows of a table's data source; the current row's values are read by colid.
 */
public abstract class Result
{
    /** The current row's value of the field, or null when it has none. */
    public String getValue(String colid)
    {
        return getFieldValue(colid, null);
    }

    protected abstract String getFieldValue(String colid, String dflt);
}
