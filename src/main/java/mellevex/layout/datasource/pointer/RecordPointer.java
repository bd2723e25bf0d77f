package mellevex.layout.datasource.pointer;

import mellevex.layout.datasource.DBLayoutDataSource;

import java.io.Serializable;

/**
 * points to a data instance
 */
public class RecordPointer implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String m_stable;
    public final String m_srowID;

    public RecordPointer(String p_stable, String p_srowID)
    {
        if (p_stable == null)
            throw new RuntimeException("invalid RecordPointer initialization: table is NULL.");
        if (p_srowID == null)
            throw new RuntimeException("invalid RecordPointer initialization: rowID is NULL.");
        m_stable = p_stable;
        m_srowID = p_srowID;
    }

    /**
     * decodes a pointer in the form produced by encode()
     */
    public RecordPointer(String p_encoded)
    {
        int i = p_encoded.lastIndexOf('_');
        // The encoded row part holds no underscore, so the last one ends the table part, which may
        // hold underscores itself. The table part must be non-empty, so an underscore at position
        // 0, or no underscore at all, is rejected.
        if (i < 1)
            throw new RuntimeException("Invalid encoded RecordPointer: " + p_encoded);
        m_stable = p_encoded.substring(0, i);
        String s = p_encoded.substring(i + 1);
        // The row part goes through maxRadDecode, the counterpart of the maxRadEncode used by
        // encode(), so a decoded pointer equals the one it came from.
        m_srowID = DBLayoutDataSource.maxRadDecode(s);
        if (m_srowID == null)
            throw new RuntimeException("Invalid encoded RecordPointer: " + s);
    }

    public String encode()
    {
        return m_stable + "_" + DBLayoutDataSource.maxRadEncode(m_srowID);
    }

    public boolean equals(Object p_obj)
    {
        if (p_obj == null || !(p_obj instanceof RecordPointer))
            return false;
        RecordPointer rp = (RecordPointer)p_obj;
        return m_stable.equals(rp.m_stable) &&
               m_srowID.equals(rp.m_srowID);
    }

    public int hashCode()
    {
        // Fields are never null, so hashing needs no null checks.
        return m_stable.hashCode() + m_srowID.hashCode() * 10;
    }

    public String toString()
    {
        return m_srowID + "@" + m_stable;
    }

}
