package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of several results one after the other, each row once: a row whose unique fields'
 * values an earlier row has is left out. The rows hold the fields of the table params.
 */
public class IMMergeResult extends Result
{
    /**
     * The results are read in this order, so a row's first occurrence across them is the one kept.
     */
    private final SQLResult[] m_results;
    private List<Map<String, String>> m_rows;
    private int m_index;

    public IMMergeResult(SQLResult[] results, FieldManager fm, TableParams tp, String[] uniqueFields)
    {
        super(fm, tp, uniqueFields);
        m_results = results;
    }

    protected boolean generateResult()
    {
        // The rows are built on first use: getRowNum calls this while m_hasResult is unset.
        m_rows = new ArrayList<Map<String, String>>();
        // -1 so the first nextRow moves to row 0.
        m_index = -1;
        Set<String> seen = new HashSet<String>();
        for (SQLResult r : m_results) {
            // Reset so a result that was already read is read again from its first row.
            r.reset();
            while (r.next()) {
                Map<String, String> row = new HashMap<String, String>();
                for (String f : m_tableParams.getFields())
                    row.put(f, r.getValue(f));
                // The key is each unique field's value after a tab, e.g. values 7 and 9 give
                // "\t7\t9".
                String key = "";
                for (String f : m_keyFields)
                    key += "\t" + r.getValue(f);
                // add is false for a key already seen, so a later duplicate is dropped.
                if (seen.add(key))
                    m_rows.add(row);
            }
        }
        return true;
    }

    /** The number of rows. */
    public int getRowNum()
    {
        if (!m_hasResult)
            m_hasResult = generateResult();
        return m_rows.size();
    }

    public int countAll()
    {
        return getRowNum();
    }

    protected boolean nextRow()
    {
        return ++m_index < m_rows.size();
    }

    protected String getFieldValue(String colid, String dflt)
    {
        // Before the first row, past the last, or on a field the row lacks, the default is
        // returned.
        String v = m_index >= 0 && m_index < m_rows.size() ? m_rows.get(m_index).get(colid) : null;
        return v == null ? dflt : v;
    }
}
