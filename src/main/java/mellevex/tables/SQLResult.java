package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The rows of one table of the database: those that the filters keep, in the order of the sort
 * (then of the key fields), one page of them. The table is the field manager's (setTableName),
 * else its first; fields and filters of other tables are left out. A field of several columns
 * has their values joined with '_'. A subclass may build its own queries in createQuery: the
 * select query and the count query, whose column is NUMOFREC.
 */
public class SQLResult extends Result
{
    protected String m_selectQuery;
    protected String m_countQuery;
    /** Maps the colids to their columns. */
    protected IMBaseFieldManager m_sqlFilter;
    private Statement m_statement;
    private ResultSet m_rs;

    public SQLResult(FieldManager fm, TableParams tp, String[] keyFields)
    {
        super(fm, tp, keyFields);
        // Any other field manager falls back to the default one for column names and filters.
        m_sqlFilter = fm instanceof IMBaseFieldManager ? (IMBaseFieldManager) fm : IMBaseFieldManager.DEFAULTFIELDMANAGER;
    }

    public SQLResult(TableDescriptor td)
    {
        this(td.getFieldManager(), td.getTableParams(), null);
    }

    protected String getTableName()
    {
        String table = m_sqlFilter.getTableName();
        // Without a set table, the first of its tables is used.
        return table != null ? table : m_sqlFilter.getTableNames()[0];
    }

    protected void createQuery()
    {
        String table = getTableName();
        String where = "";
        Properties filters = m_tableParams.getFilters();
        // The query reads one table, so filters on colids of other tables are skipped rather than
        // naming unknown columns.
        for (String colid : filters.stringPropertyNames())
            if (m_sqlFilter.isInTable(table, colid))
                where += m_sqlFilter.getFilterAndClause(filters.getProperty(colid), colid);
        where = "".equals(where) ? "" : " WHERE" + where.substring(4);
        m_selectQuery = "SELECT * FROM " + table + where + createOrderByClause(table) + createLimitClause();
        // Same WHERE, but without ORDER BY and LIMIT, so it counts the rows of all pages.
        m_countQuery = "SELECT count(*) AS NUMOFREC FROM " + table + where;
    }

    private String createOrderByClause(String table)
    {
        List<String> sort = new ArrayList<String>();
        for (String s : m_tableParams.getSort())
            sort.add(s);
        for (int i = 0; m_keyFields != null && i < m_keyFields.length; i++)
            sort.add("a_" + m_keyFields[i]);
        List<String> columns = new ArrayList<String>();
        for (String s : sort)
            if (m_sqlFilter.isInTable(table, s.substring(2)))
                for (String column : m_sqlFilter.getDbName(s.substring(2)).split(","))
                    columns.add(column + (s.startsWith("d_") ? " DESC" : ""));
        return columns.isEmpty() ? "" : " ORDER BY " + String.join(",", columns);
    }

    /** The rows of the page, " LIMIT first,count", or "" for all rows. */
    protected String createLimitClause()
    {
        int size = m_tableParams.getPageSize();
        // Pages count from 1: page 3 of size 20 gives " LIMIT 40,20". A size of 0 or less reads
        // all rows.
        return size > 0 ? " LIMIT " + (m_tableParams.getPage() - 1) * size + "," + size : "";
    }

    public int countAll()
    {
        // The queries are built again, so the count follows the current filters.
        createQuery();
        try {
            Statement st = IMEnv.getDB().createStatement();
            ResultSet rs = st.executeQuery(m_countQuery);
            // No row counts as 0; a failed query is logged and also gives 0.
            int count = rs.next() ? rs.getInt("NUMOFREC") : 0;
            st.close();
            return count;
        } catch (SQLException e) {
            Helper.DEBUG("SQLResult.countAll", m_countQuery + ": " + Helper.throwable2String(e));
            return 0;
        }
    }

    protected boolean generateResult()
    {
        createQuery();
        try {
            // The statement of an earlier run, after reset, is closed before a new one is made.
            if (m_statement != null)
                m_statement.close();
            m_statement = IMEnv.getDB().createStatement();
            m_rs = m_statement.executeQuery(m_selectQuery);
            return true;
        } catch (SQLException e) {
            Helper.DEBUG("SQLResult.generateResult", m_selectQuery + ": " + Helper.throwable2String(e));
            return false;
        }
    }

    protected boolean nextRow()
    {
        try {
            // A read error ends the rows.
            return m_rs.next();
        } catch (SQLException e) {
            return false;
        }
    }

    /** The current row's value of the first key field (getIDFields), or null. */
    public String getRowID()
    {
        String[] ids = getIDFields();
        String db = ids == null || ids.length == 0 ? null : m_sqlFilter.getDbName(ids[0]);
        try {
            // Null before the first query has run.
            return db == null || m_rs == null ? null : m_rs.getString(db);
        } catch (SQLException e) {
            return null;
        }
    }

    protected String getFieldValue(String colid, String dflt)
    {
        String db = m_sqlFilter.getDbName(colid);
        if (db == null || m_rs == null)
            return dflt;
        try {
            String value = null;
            // With columns "first,last", "A" and "B" give "A_B", and "A" with an empty or null
            // last gives "A".
            for (String column : db.split(",")) {
                String v = m_rs.getString(column);
                if (value == null)
                    value = v;
                else if (v != null && !"".equals(v))
                    value += "_" + v;
            }
            // All columns null gives the default.
            return value == null ? dflt : value;
        } catch (SQLException e) {
            return dflt;
        }
    }
}
