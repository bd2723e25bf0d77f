package mellevex.layout.datasource.pointer;

/**
 * points to a field of a data instance.
 */
public class FieldInstancePointer extends FieldPointer
{
    /**
     * Never null; both constructors reject a null row ID.
     */
    public final String m_srowID;

    public FieldInstancePointer(FieldPointer p_pointer, String p_srowID)
    {
        super(p_pointer);
        if (p_srowID == null)
            throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
        m_srowID = p_srowID;
    }

    public FieldInstancePointer(String p_stable, String p_srowID, String p_sfieldID)
    {
        super(p_stable, p_sfieldID);
        if (p_srowID == null)
            throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
        m_srowID = p_srowID;
    }


    /**
     * The aggregate and macro of the base pointer are not compared, only source, row and field.
     */
    public boolean equals(Object p_obj)
    {
        if (p_obj == null || !(p_obj instanceof FieldInstancePointer))
            return false;
        FieldInstancePointer fip = (FieldInstancePointer)p_obj;
        return (this.m_source.equals(fip.m_source) &&
            m_srowID.equals(fip.m_srowID) &&
            m_sfieldID.equals(fip.m_sfieldID));
    }

    public int hashCode()
    {
        // Combines the parts that equals compares, so pointers that differ only in aggregate or
        // macro hash alike; overflow just wraps, which is harmless for hashing.
        return m_srowID.hashCode() * 100 + java.util.Objects.hash(m_source, m_sfieldID);
    }

    public String toString()
    {
        return m_srowID + "@" + super.toString();

    }

}
