/*
 * Builds one query when constructed, reads every matching row's values for the asked colids into
 * memory, and then closes the statement; next() walks those rows and getValue reads the current
 * one by colid. The joined tables come from the asked colids and the filtered ones. Each table
 * appears once and gets a hide-deleted clause, and each filter adds its own clause. A failing
 * query is only logged and leaves no rows, so isEmpty() is true and next() is false. getParent()
 * is always null.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Reads rows of the tables that hold the colids and the filters' colids, joined by their common
 * columns (natural join), that the filters keep; deleted rows are left out.
 */
public class MTDBIterator extends IMIterator {
    private final List<String[]> m_rows = new ArrayList<String[]>();
    private final List<String> m_colids;
    /**
     * Starts before the first row, so getValue gives null until next() is called.
     */
    private int m_index = -1;

    protected MTDBIterator(String[] colIds, Properties filters) {
        m_colids = Arrays.asList(colIds);
        Set<String> tables = new LinkedHashSet<String>();
        List<String> colids = new ArrayList<String>(m_colids);
        colids.addAll(filters.stringPropertyNames());
        for (String colid : colids)
            tables.add(IMBaseFieldManager.staticGetTableNames(colid).iterator().next());
        String where = "";
        for (String table : tables)
            where += DBLDSWrapperSqlResult.createHideDeletedWhereClause(table);
        for (String colid : filters.stringPropertyNames())
            where += IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(filters.getProperty(colid), colid);
        String query = "SELECT * FROM " + String.join(" NATURAL JOIN ", tables) + ("".equals(where) ? "" : " WHERE" + where.substring(4));
        try {
            Statement st = IMEnv.getDB().createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                String[] row = new String[m_colids.size()];
                for (int i = 0; i < row.length; i++)
                    row[i] = rs.getString(IMBaseFieldManager.staticGetDbName(m_colids.get(i)));
                m_rows.add(row);
            }
            st.close();
        } catch (SQLException e) {
            Helper.DEBUG("MTDBIterator", query + ": " + Helper.throwable2String(e));
        }
    }

    public boolean isEmpty() {
        return m_rows.isEmpty();
    }

    public boolean next() {
        return ++m_index < m_rows.size();
    }

    public String getValue(String colid) {
        int i = m_colids.indexOf(colid);
        // Null for a colid that was not asked for, before the first next(), or after next() has
        // returned false.
        return i < 0 || m_index < 0 || m_index >= m_rows.size() ? null : m_rows.get(m_index)[i];
    }

    public IMIterator getParent() {
        return null;
    }
}
