package mellevex.layout.validator;

import mellevex.layout.datasource.DBLDSRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over records of an entry; next() moves to the first record, then to each next one.
 */
public class RecordIterator extends IMIterator {
    private final List<DBLDSRecord> m_records;
    private int m_index = -1;

    public RecordIterator(List<DBLDSRecord> records) {
        m_records = new ArrayList<DBLDSRecord>();
        // Deleted records are dropped once here, so isEmpty, next and the values never see them.
        for (DBLDSRecord r : records)
            if (!r.isDeleted())
                m_records.add(r);
    }

    public boolean isEmpty() {
        return m_records.isEmpty();
    }

    public boolean next() {
        // Moving past the end keeps raising the index. From then on current() is null, getValue
        // gives null and setValue does nothing.
        return ++m_index < m_records.size();
    }

    private DBLDSRecord current() {
        return m_index >= 0 && m_index < m_records.size() ? m_records.get(m_index) : null;
    }

    public String getValue(String colid) {
        DBLDSRecord r = current();
        return r == null ? null : r.getValue(colid);
    }

    public void setValue(String colid, String value) {
        if (current() != null)
            current().setValue(colid, value);
    }

    /** The records of the table joined to the current record (or the current record's parent record of that table). */
    public RecordIterator getIterator(String table) {
        DBLDSRecord r = current();
        List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
        // A parent record of the asked table comes before children: the result then holds just
        // that one record.
        if (r != null && r.getParent() != null && r.getParent().m_stable.equals(table))
            records.add(r.getParent());
        else if (r != null)
            records.addAll(r.getChildren(table));
        return new RecordIterator(records);
    }

    public IMIterator getParent() {
        return null;
    }
}
