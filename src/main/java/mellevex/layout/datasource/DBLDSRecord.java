package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.types.IMType;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a table in an entry's record tree: its values by colid, the values it had in the
 * database, and its joined records by table. A new record has a temporary id ("new...") until it
 * is saved. The value "NULL" is saved as SQL NULL, "_" (an empty date) as "".
 */
public class DBLDSRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public String m_stable;
    public String m_srowID;
    DBLDSRecord m_parent;
    Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();
    private final DBLDSEntry m_entry;
    private Map<String, String> m_values = new HashMap<String, String>();
    private Map<String, String> m_dbValues;
    private boolean m_deleted;

    public DBLDSRecord(String table, DBLDSEntry entry) {
        m_stable = table;
        m_entry = entry;
        // Every record starts with a temporary id from the entry; read or a save replaces it with
        // the database key.
        m_srowID = entry.generateUniqueID();
    }

    private DBLayoutDataSource getSource() {
        return m_entry.m_dataSource.getJoinDataSource(m_stable);
    }

    public DBLDSRecord getParent() {
        return m_parent;
    }

    public boolean isNew() {
        // read and saveToDB set the snapshot and resetIDs clears it, so null means no row in the
        // database yet.
        return m_dbValues == null;
    }

    public boolean isDeleted() {
        return m_deleted;
    }

    public void setDeleted() {
        m_deleted = true;
    }

    public String getValue(String colid) {
        // For a saved record the key field reads m_srowID, which setID keeps current; a new record
        // gives m_values' entry, so its temporary id never shows as a key value.
        return colid.equals(getSource().getIDField(m_stable).m_sfieldID) && !isNew() ? m_srowID : m_values.get(colid);
    }

    /** The value the record has in the database; "" for a new record. */
    public String getDBValue(String colid) {
        String v = m_dbValues == null ? null : m_dbValues.get(colid);
        return v == null ? "" : v;
    }

    public void setValue(String colid, String value) {
        m_values.put(colid, value);
    }

    /** Gives the record the id (the same one keeps it as it is). */
    public void setID(String id) {
        if (!id.equals(m_srowID)) {
            // The entry is told while the old id still finds the record.
            m_entry.updateID(m_stable, m_srowID, id);
            m_srowID = id;
        }
    }

    /** The joined records of the table (a live list). */
    public List<DBLDSRecord> getChildren(String table) {
        List<DBLDSRecord> list = m_children.get(table);
        if (list == null)
            m_children.put(table, list = new ArrayList<DBLDSRecord>());
        return list;
    }

    public void addChild(DBLDSRecord child) {
        child.m_parent = this;
        getChildren(child.m_stable).add(child);
    }

    public void removeChild(DBLDSRecord child) {
        getChildren(child.m_stable).remove(child);
        child.m_parent = null;
    }

    public List<DBLDSRecord> getSubTreeRecs(boolean includeSelf) {
        List<DBLDSRecord> recs = new ArrayList<DBLDSRecord>();
        if (includeSelf)
            recs.add(this);
        for (List<DBLDSRecord> list : m_children.values())
            for (DBLDSRecord child : list)
                recs.addAll(child.getSubTreeRecs(true));
        return recs;
    }

    /** Reads the row of the id and the records joined to it. */
    public void initFromDB(String rowID) throws SQLException {
        String idColid = getSource().getIDField(m_stable).m_sfieldID;
        // Table and column names are joined into the text; only the id is bound.
        PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + m_stable + " WHERE "
                + IMBaseFieldManager.staticGetDbName(idColid) + "=?");
        st.setString(1, rowID);
        ResultSet rs = st.executeQuery();
        boolean found = rs.next();
        if (found)
            read(rs);
        // Closed before the missing row is reported, so a failed read leaves no statement open.
        st.close();
        if (!found)
            throw new SQLException("No row " + rowID + " in " + m_stable);
        // Joined tables are read only after the own row, since they match on its values.
        for (String table : getSource().getJoinedTableNames())
            collectChildrenFromDB(table, true);
    }

    private void read(ResultSet rs) throws SQLException {
        String idColid = getSource().getIDField(m_stable).m_sfieldID;
        m_values.clear();
        // SQL NULL columns get no entry, so getValue gives null for them.
        for (String colid : IMBaseFieldManager.getColidSet(m_stable)) {
            String v = rs.getString(IMBaseFieldManager.staticGetDbName(colid));
            if (v != null)
                m_values.put(colid, v);
        }
        // A copy, the database's values, against which saveToDB finds the changed columns.
        m_dbValues = new HashMap<String, String>(m_values);
        setID(rs.getString(IMBaseFieldManager.staticGetDbName(idColid)));
    }

    /**
     * Reads the records of the joined table that match this record's joining values anew (with
     * their own joined records when recursive); none when a joining value is empty. Records that
     * belong to this one leave out the internal ones (such as a device's blocking procedure).
     */
    public void collectChildrenFromDB(String table, boolean recursive) throws SQLException {
        // The old records leave the entry first, so a re-read never holds them twice; iterating a
        // copy keeps the loop off the list being emptied.
        for (DBLDSRecord old : new ArrayList<DBLDSRecord>(getChildren(table)))
            m_entry.removeRecord(old.m_stable, old.m_srowID);
        DBLayoutDataSource ds = m_entry.m_dataSource.getJoinDataSource(table);
        String where = "";
        String[] values = new String[ds.m_joinColids.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = getValue(ds.m_parentJoinColids[i]);
            // A missing, empty or "NULL" joining value matches no row; the old records are already
            // gone, so the table is left empty.
            if (values[i] == null || "".equals(values[i]) || "NULL".equals(values[i]))
                return;
            where += " AND " + IMBaseFieldManager.staticGetDbName(ds.m_joinColids[i]) + "=?";
        }
        // addJoinTable gives every join at least one column, so where is never empty; " AND A=?
        // AND B=?" becomes " A=? AND B=?". Rows come in key order, the order repeat pointers count
        // in.
        PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE" + where.substring(4)
                + DBLDSWrapperSqlResult.createHideDeletedWhereClause(table)
                + (ds.m_lookup ? "" : DBLDSWrapperSqlResult.createHideInternalWhereClause(table)) + " ORDER BY "
                + IMBaseFieldManager.staticGetDbName(ds.getIDField(table).m_sfieldID));
        for (int i = 0; i < values.length; i++)
            st.setString(i + 1, values[i]);
        ResultSet rs = st.executeQuery();
        List<DBLDSRecord> read = new ArrayList<DBLDSRecord>();
        while (rs.next()) {
            // Each row becomes a record of the entry under this one; read then gives it its
            // database id.
            DBLDSRecord child = m_entry.addRecord(table, this);
            child.read(rs);
            read.add(child);
        }
        st.close();
        // Recursion waits until the statement is closed, so only one is open at a time.
        if (recursive)
            for (DBLDSRecord child : read)
                for (String t : ds.getJoinedTableNames())
                    child.collectChildrenFromDB(t, true);
    }

    /**
     * Takes the values of the request's form inputs (DBLayoutDataSource.composeFormInputName) into
     * the records they name, in the form the database keeps (the type's own convertNewValue, else IMType.canonize), then reads anew the records that a changed reference points to.
     */
    public void initFromRequest(IMRequest request) {
        // Names that do not decompose, or name no record of the entry, are passed over.
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            FieldInstancePointer fip = DBLayoutDataSource.decomposeFormInputName(name);
            DBLDSRecord r = fip == null ? null : m_entry.getRecord(fip.m_source.m_stable, fip.m_srowID);
            // Only records saved with the main record take values; lookups keep what was read.
            if (r != null && m_entry.m_dataSource.isOwned(r.m_stable)) {
                IMType type = IMType.getTypeForColid(fip.m_sfieldID);
                try {
                    // A null result means the type has no conversion of its own for this input.
                    String own = type.convertNewValue(request.getSession().request, name);
                    r.setValue(fip.m_sfieldID, own != null ? own : type.canonize(request.getVal(name)));
                } catch (IMException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        // Runs after every input is taken, since a changed reference may come from any of them.
        refreshLookups();
    }

    private void refreshLookups() {
        DBLayoutDataSource ds = getSource();
        for (String table : new ArrayList<String>(ds.getJoinedTableNames())) {
            DBLayoutDataSource join = ds.getJoinDataSource(table);
            List<DBLDSRecord> children = getChildren(table);
            String ref = getValue(join.m_parentJoinColids[0]);
            // A lookup has one joining column, so index 0 is the whole reference. It is read again
            // when the reference changed: set with no record yet, or differing from the record's
            // id.
            if (join.m_lookup && !(children.isEmpty() ? ref == null || "".equals(ref) : children.get(0).m_srowID.equals(ref))) {
                try {
                    collectChildrenFromDB(table, true);
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            } else if (!join.m_lookup)
                for (DBLDSRecord child : new ArrayList<DBLDSRecord>(children))
                    child.refreshLookups();
        }
    }

    /**
     * Saves the record and the records that belong to it: a deleted one is deleted, a new one
     * inserted (a joined one with the parent's joining values), a changed one updated.
     */
    public void saveToDB(DBLayoutDataSource lds) throws SQLException {
        DBLayoutDataSource ds = lds.getJoinDataSource(m_stable);
        if (m_deleted) {
            // Only a record with a database row runs a delete; a non-root one also leaves the
            // entry, the root record stays.
            if (!isNew())
                ds.deleteRecord(m_stable, m_srowID);
            if (m_parent != null)
                m_entry.removeRecord(m_stable, m_srowID);
            return;
        }
        // Joining values come from the parent, saved first, so a new parent's generated key
        // reaches its records.
        if (m_parent != null)
            for (int i = 0; i < ds.m_joinColids.length; i++)
                setValue(ds.m_joinColids[i], m_parent.getValue(ds.m_parentJoinColids[i]));
        String idColid = ds.getIDField(m_stable).m_sfieldID;
        List<String> colids = new ArrayList<String>();
        java.util.Set<String> tableColids = IMBaseFieldManager.getColidSet(m_stable);
        // Only this table's columns and never the key; a saved record writes just those that
        // differ from the database.
        for (String colid : m_values.keySet())
            if (!colid.equals(idColid) && tableColids.contains(colid)
                    && (isNew() || !java.util.Objects.equals(m_values.get(colid), m_dbValues.get(colid))))
                colids.add(colid);
        String sql = "";
        for (String colid : colids)
            sql += "," + IMBaseFieldManager.staticGetDbName(colid) + (isNew() ? "" : "=?");
        String idColumn = IMBaseFieldManager.staticGetDbName(idColid);
        // Columns A and B give "INSERT INTO t (A,B) VALUES (?,?)": one "?," per column but the
        // last, then "?". No columns give "() VALUES ()".
        if (isNew())
            sql = "INSERT INTO " + m_stable + " (" + (colids.isEmpty() ? "" : sql.substring(1)) + ") VALUES ("
                    + (colids.isEmpty() ? "" : new String(new char[colids.size() - 1]).replace("\0", "?,") + "?") + ")";
        else if (!colids.isEmpty())
            sql = "UPDATE " + m_stable + " SET " + sql.substring(1) + " WHERE " + idColumn + "=?";
        // A saved record with no change leaves sql empty and runs no statement.
        if (sql.length() > 0) {
            PreparedStatement st = IMEnv.getDB().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < colids.size(); i++) {
                String v = m_values.get(colids.get(i));
                // "NULL" always becomes SQL NULL; "" does so only for non-character columns and
                // stays "" in character ones; "_" is written as "".
                if ("NULL".equals(v) || "".equals(v) && !IMBaseFieldManager.staticIsChar(colids.get(i)))
                    st.setNull(i + 1, java.sql.Types.VARCHAR);
                else
                    st.setString(i + 1, "_".equals(v) ? "" : v);
            }
            if (!isNew())
                st.setString(colids.size() + 1, m_srowID);
            st.executeUpdate();
            if (isNew()) {
                ResultSet keys = st.getGeneratedKeys();
                // The temporary id is kept for the rename below; without a generated key the
                // record keeps it.
                String tmpID = m_srowID;
                if (keys.next())
                    setID(keys.getString(1));
                // what was uploaded to the new entry (ATTACHMENTS_DIR/<type>/<root's temporary id>) follows it to its id
                File[] types = this == m_entry.getRootRecord() ? new File(IMEnv.getEnv("ATTACHMENTS_DIR")).listFiles() : null;
                for (int i = 0; types != null && i < types.length; i++)
                    new File(types[i], tmpID).renameTo(new File(types[i], m_srowID));
            }
            st.close();
        }
        // Taken after the save, so the next save writes only later changes.
        m_dbValues = new HashMap<String, String>(m_values);
        // Owned records are saved after this one so they see its final id; lookups are never saved
        // here.
        for (String table : ds.getJoinedTableNames())
            if (!ds.getJoinDataSource(table).m_lookup)
                for (DBLDSRecord child : new ArrayList<DBLDSRecord>(getChildren(table)))
                    child.saveToDB(lds);
    }

    /** Makes the record and those that belong to it new ones, to be saved as copies. */
    public void resetIDs() {
        // With no snapshot isNew is true, so the next save inserts every column.
        m_dbValues = null;
        setID(m_entry.generateUniqueID());
        DBLayoutDataSource ds = getSource();
        // Lookups keep their ids, so the copies refer to the same records.
        for (String table : ds.getJoinedTableNames())
            if (!ds.getJoinDataSource(table).m_lookup)
                for (DBLDSRecord child : getChildren(table))
                    child.resetIDs();
    }

    public String toString(String indent) {
        StringBuilder sb = new StringBuilder(indent + m_srowID + "@" + m_stable + (m_deleted ? " (deleted) " : " ") + m_values + "\n");
        // getSubTreeRecs gives all descendants; only direct children print here, each printing its
        // own.
        for (DBLDSRecord child : getSubTreeRecs(false))
            if (child.m_parent == this)
                sb.append(child.toString(indent + "  "));
        return sb.toString();
    }
}
