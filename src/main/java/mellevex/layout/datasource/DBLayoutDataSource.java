package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A data source of database records: a main table and the tables joined to it, each joined
 * table being one of these too. A join matches the columns that both tables have under the
 * joining colid's column name (else all their common columns, as a natural join does). When that
 * column is the joined table's key, the joined record is one that the parent refers to (a
 * lookup, never saved with the parent); otherwise the joined records belong to the parent.
 * The records are those of an entry (DBLDSEntry); without one, the record of the id given is
 * read from the database when it is first asked for.
 */
public class DBLayoutDataSource implements LayoutDataSource {
    /**
     * Shared by all sources; a table without an auto-increment colid is kept as null, and
     * containsKey keeps it from being queried again.
     */
    private static final Map<String, String> IDCOLIDS = new HashMap<String, String>();

    private final IMSession m_session;
    private final String m_layoutType;
    private final String m_table;
    private final String m_idColid;
    private String m_idValue;
    private DBLayoutDataSource m_parent;
    private final Map<String, DBLayoutDataSource> m_joins = new LinkedHashMap<String, DBLayoutDataSource>();
    String[] m_parentJoinColids;
    String[] m_joinColids;
    boolean m_lookup;
    private DBLDSEntry m_entry;
    private boolean m_readEntry;
    private final Map<String, Integer> m_repeatPointers = new HashMap<String, Integer>();

    public DBLayoutDataSource(IMSession session, String layoutType, String table, String idColid, String idValue) {
        m_session = session;
        m_layoutType = layoutType;
        m_table = table;
        m_idColid = idColid;
        m_idValue = idValue;
    }

    /** The key colid of the table (its auto-increment column). */
    public static synchronized String getIDColid(String table) {
        if (!IDCOLIDS.containsKey(table)) {
            try {
                PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT COLID FROM Dctables WHERE TABLENAME=? AND AUTO_INC='Y'");
                st.setString(1, table);
                ResultSet rs = st.executeQuery();
                IDCOLIDS.put(table, rs.next() ? rs.getString(1) : null);
                st.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return IDCOLIDS.get(table);
    }

    private DBLayoutDataSource getRootSource() {
        // Layout type, entry, id value and repeat pointers live only on the root source.
        return m_parent == null ? this : m_parent.getRootSource();
    }

    public IMSession getSession() {
        return m_session;
    }

    public String getLayoutType() {
        return getRootSource().m_layoutType;
    }

    public String getTable() {
        return m_table;
    }

    public String getMainTable() {
        return getRootSource().m_table;
    }

    public FieldPointer getIDField() {
        return getRootSource().getIDField(getMainTable());
    }

    public FieldPointer getIDField(String table) {
        DBLayoutDataSource ds = getJoinDataSource(table);
        // A table outside the source falls back to its auto-increment colid.
        return new FieldPointer(table, ds != null ? ds.m_idColid : getIDColid(table));
    }

    /** Joins the child table under the parent table, which this source or a joined one holds. */
    public void addJoinTable(String parentTable, String childTable, String joinColid) {
        // The parent table must be joined already, so joins are added from the main table down.
        DBLayoutDataSource parent = getJoinDataSource(parentTable);
        if (parent == null)
            throw new RuntimeException("Table " + parentTable + " is not in the data source of " + m_table);
        DBLayoutDataSource child = new DBLayoutDataSource(m_session, m_layoutType, childTable, getIDColid(childTable), null);
        child.m_parent = parent;
        Map<String, String> parentColids = getColidsByColumn(parentTable), childColids = getColidsByColumn(childTable);
        List<String> columns = new ArrayList<String>(parentColids.keySet());
        columns.retainAll(childColids.keySet());
        String db = IMBaseFieldManager.staticGetDbName(joinColid);
        if (columns.isEmpty())
            throw new RuntimeException("The tables " + parentTable + " and " + childTable + " have no common column");
        // Both tables with ID and NAME, joined on a colid of column ID, match on ID alone; when
        // the joining column is not common, all common columns are matched.
        if (columns.contains(db)) {
            columns.clear();
            columns.add(db);
        }
        child.m_parentJoinColids = new String[columns.size()];
        child.m_joinColids = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            child.m_parentJoinColids[i] = parentColids.get(columns.get(i));
            child.m_joinColids[i] = childColids.get(columns.get(i));
        }
        // A lookup only when the single column is the joined table's key, that is, the parent
        // holds the joined record's id.
        child.m_lookup = columns.size() == 1 && child.m_joinColids[0].equals(child.m_idColid);
        parent.m_joins.put(childTable, child);
        DBLayoutDataSource root = getRootSource();
        // An entry read from the database lacks the new table's records, so it is dropped and read
        // again on the next getEntry; one given by setEntry is kept.
        if (root.m_readEntry)
            root.m_entry = null;
    }

    /** The table's colids by their columns. */
    private static Map<String, String> getColidsByColumn(String table) {
        Map<String, String> colids = new HashMap<String, String>();
        for (String c : IMBaseFieldManager.getColidSet(table))
            colids.put(IMBaseFieldManager.staticGetDbName(c), c);
        return colids;
    }

    /** The source of the table: this one for its own table, else the joined one, or null. */
    public DBLayoutDataSource getJoinDataSource(String table) {
        // Depth first; a table joined in two places resolves to the first found.
        if (m_table.equals(table))
            return this;
        for (DBLayoutDataSource child : m_joins.values()) {
            DBLayoutDataSource ds = child.getJoinDataSource(table);
            if (ds != null)
                return ds;
        }
        return null;
    }

    public Collection<String> getJoinedTableNames() {
        return m_joins.keySet();
    }

    /** This source's table and all tables joined below it. */
    public List<String> getAllTables() {
        List<String> tables = new ArrayList<String>();
        tables.add(m_table);
        for (DBLayoutDataSource child : m_joins.values())
            tables.addAll(child.getAllTables());
        return tables;
    }

    /** The table the table is joined to, or null. */
    public String getParentOf(String table) {
        DBLayoutDataSource ds = getJoinDataSource(table);
        return ds == null || ds.m_parent == null ? null : ds.m_parent.m_table;
    }

    /** The first table of the source that holds the colid, or null. */
    public String getTableFor(String colid) {
        Set<String> tables = IMBaseFieldManager.staticGetTableNames(colid);
        for (String t : getRootSource().getAllTables())
            if (tables != null && tables.contains(t))
                return t;
        return null;
    }

    /** Whether the table's records are saved with the main record: not a lookup, nor below one. */
    public boolean isOwned(String table) {
        // Walks up to the main table; a table not in the source counts as owned.
        for (DBLayoutDataSource ds = getJoinDataSource(table); ds != null; ds = ds.m_parent)
            if (ds.m_lookup)
                return false;
        return true;
    }

    public void setEntry(DBLDSEntry entry) {
        DBLayoutDataSource root = getRootSource();
        root.m_entry = entry;
        root.m_readEntry = false;
    }

    public DBLDSEntry getEntry() {
        DBLayoutDataSource root = getRootSource();
        // Read lazily; a failed read is logged and gives null, and m_entry staying null makes the
        // next call try again.
        if (root.m_entry == null && root.m_idValue != null) {
            DBLDSEntry entry = new DBLDSEntry(root);
            try {
                entry.initFromDB(root.m_idValue);
                root.m_entry = entry;
                root.m_readEntry = true;
            } catch (SQLException e) {
                Helper.DEBUG("DBLayoutDataSource", root.m_table + " " + root.m_idValue + ": " + e.getMessage());
            }
        }
        return root.m_entry;
    }

    /** Shows the main table's record of the id from now on (read when first asked for). */
    public void setRowID(String rowID) {
        DBLayoutDataSource root = getRootSource();
        root.m_idValue = rowID;
        // Every table starts again on its first row of the new record.
        root.m_entry = null;
        root.m_repeatPointers.clear();
    }

    /** The rows of the table below the current row of its parent table (deleted ones left out). */
    private List<DBLDSRecord> getRows(String table) {
        List<DBLDSRecord> rows = new ArrayList<DBLDSRecord>();
        DBLDSEntry entry = getEntry();
        DBLayoutDataSource ds = getJoinDataSource(table);
        // No rows without an entry, a root record, or the table in the source.
        if (entry == null || entry.getRootRecord() == null || ds == null)
            return rows;
        if (ds.m_parent == null) {
            rows.add(entry.getRootRecord());
            return rows;
        }
        // The parent's current record comes from its own repeat pointer, up to the main table.
        DBLDSRecord parent = getRecord(ds.m_parent.m_table);
        if (parent != null)
            for (DBLDSRecord r : parent.getChildren(table))
                if (!r.isDeleted())
                    rows.add(r);
        return rows;
    }

    /** The current record of the table, or null. */
    DBLDSRecord getRecord(String table) {
        List<DBLDSRecord> rows = getRows(table);
        int i = getRepeatPointer(table);
        // A pointer past the last row gives null.
        return i < rows.size() ? rows.get(i) : null;
    }

    public int getRepeatCount(String table) {
        return getRows(table).size();
    }

    public int getRepeatCount(SourcePointer source) {
        return getRepeatCount(source.m_stable);
    }

    public int getRepeatPointer(String table) {
        Integer i = getRootSource().m_repeatPointers.get(table);
        return i == null ? 0 : i;
    }

    public int getRepeatPointer(SourcePointer source) {
        return getRepeatPointer(source.m_stable);
    }

    public void setRepeatPointer(SourcePointer source, int pointer) {
        getRootSource().m_repeatPointers.put(source.m_stable, pointer);
    }

    /** Puts every table on its first row, the main table on the row given. */
    public void setRepeatPointer(int pointer) {
        DBLayoutDataSource root = getRootSource();
        root.m_repeatPointers.clear();
        root.m_repeatPointers.put(root.m_table, pointer);
    }

    public String getValue(FieldPointer pointer) {
        DBLDSRecord r = getRecord(pointer.m_source.m_stable);
        return r == null ? null : r.getValue(pointer.m_sfieldID);
    }

    public String getValue(FieldPointer pointer, String dflt) {
        String value = getValue(pointer);
        return value == null ? dflt : value;
    }

    /** The value of the colid in the current row of the table that holds it. */
    public String getValue(String colid) {
        String table = getTableFor(colid);
        return table == null ? null : getValue(new FieldPointer(table, colid));
    }

    /** The values of the field in every row of its table. */
    public String[] getAllValues(FieldPointer pointer) {
        List<DBLDSRecord> rows = getRows(pointer.m_source.m_stable);
        String[] values = new String[rows.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = rows.get(i).getValue(pointer.m_sfieldID);
        return values;
    }

    public String[] getAllValues(String colid) {
        String table = getTableFor(colid);
        return table == null ? new String[0] : getAllValues(new FieldPointer(table, colid));
    }

    /** The id of the table's current record, or null. */
    public String getIDFieldVal(String table) {
        DBLDSRecord r = getRecord(table);
        return r == null ? null : r.m_srowID;
    }

    public String getFormInputName(FieldPointer pointer) {
        String row = getIDFieldVal(pointer.m_source.m_stable);
        // A table without a current record gives an empty row id.
        return composeFormInputName(new FieldInstancePointer(pointer, row == null ? "" : row));
    }

    /** A field of a record that is saved with the main record, and no key. */
    public boolean isEditable(FieldPointer pointer) {
        String table = pointer.m_source.m_stable;
        DBLayoutDataSource ds = getJoinDataSource(table);
        // Colids ending in "_D" are kept out of editing too.
        return ds != null && getRecord(table) != null && isOwned(table) && !pointer.m_sfieldID.equals(ds.m_idColid)
                && !pointer.m_sfieldID.endsWith("_D");
    }

    /** Marks the record deleted (the table's column <table>_D), or deletes it when the table has none. */
    public boolean deleteRecord(String table, String rowID) {
        String idColumn = IMBaseFieldManager.staticGetDbName(getIDColid(table));
        // Tables whose hide-deleted clause is empty have their rows deleted outright.
        String sql = "".equals(DBLDSWrapperSqlResult.createHideDeletedWhereClause(table))
                ? "DELETE FROM " + table + " WHERE " + idColumn + "=?"
                : "UPDATE " + table + " SET " + table + "_D='yes' WHERE " + idColumn + "=?";
        try {
            PreparedStatement st = IMEnv.getDB().prepareStatement(sql);
            st.setString(1, rowID);
            // false when no row has the id, as on an error.
            boolean done = st.executeUpdate() > 0;
            st.close();
            return done;
        } catch (SQLException e) {
            Helper.ERRORLOG("DBLayoutDataSource.deleteRecord", Helper.throwable2String(e));
            return false;
        }
    }

    /**
     * Saves the values of the map, {table, row id ("" for the main record), colid} ->
     * {old value, new value}: into the main record of the source's id, or into a new one.
     */
    public boolean applyFormData(Map<String[], String[]> data) {
        DBLayoutDataSource root = getRootSource();
        // A separate entry, so the shown records are not changed by a failed save.
        DBLDSEntry entry = new DBLDSEntry(root);
        try {
            if (root.m_idValue != null)
                entry.initFromDB(root.m_idValue);
            else
                entry.addRecord(root.m_table, null);
            for (Map.Entry<String[], String[]> e : data.entrySet()) {
                // A row id not in the entry is passed over.
                DBLDSRecord r = "".equals(e.getKey()[1]) ? entry.getRootRecord() : entry.getRecord(e.getKey()[0], e.getKey()[1]);
                if (r != null)
                    r.setValue(e.getKey()[2], e.getValue()[1]);
            }
            entry.saveToDB();
            // An entry read from the database is dropped so the saved values are read again; one
            // given by setEntry is kept.
            if (root.m_readEntry)
                root.m_entry = null;
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("DBLayoutDataSource.applyFormData", Helper.throwable2String(e));
            return false;
        }
    }

    /** The form input name of a field of a record: "<table>_<row id>_<colid>", each part encoded. */
    public static String composeFormInputName(FieldInstancePointer pointer) {
        // The encoding holds no '_', so the three parts split back exactly: table "t_x" encodes as
        // "tz005fx".
        return maxRadEncode(pointer.m_source.m_stable) + "_" + maxRadEncode(pointer.m_srowID) + "_" + maxRadEncode(pointer.m_sfieldID);
    }

    /** The field of a form input name, or null when the name is none of composeFormInputName's. */
    public static FieldInstancePointer decomposeFormInputName(String name) {
        String[] parts = name.split("_", -1);
        if (parts.length != 3)
            return null;
        String table = maxRadDecode(parts[0]), row = maxRadDecode(parts[1]), field = maxRadDecode(parts[2]);
        // An empty row id is allowed, as for a field without a current record; table and field are
        // not.
        return table == null || row == null || field == null || table.length() == 0 || field.length() == 0 ? null
                : new FieldInstancePointer(table, row, field);
    }

    /**
     * Encodes any text in letters and digits: the letters A-Z and a-y stand for themselves, the
     * digits 0-9 for the characters 0 to 9, and 'z' with 4 hexadecimal digits for any other.
     */
    public static String maxRadEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // 'z' is left out as it starts an escape.
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'y')
                sb.append(c);
            else if (c < 10)
                sb.append((char) ('0' + c));
            else
                sb.append('z').append(String.format("%04x", (int) c));
        }
        return sb.toString();
    }

    /** The text of maxRadEncode, or null when s is no such encoding. */
    public static String maxRadDecode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'y')
                sb.append(c);
            else if (c >= '0' && c <= '9')
                sb.append((char) (c - '0'));
            else if (c == 'z' && i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-f]{4}")) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else
                return null;
        }
        return sb.toString();
    }
}
