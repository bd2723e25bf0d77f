/*
 * Names a data source table, optionally qualified by the ID of a DataSourceNester layout part. The
 * parsing constructor accepts "table" or "nesterID#table". In generic layouts it always ends with
 * a nester ID, either one given and verified to be a DataSourceNester listing the table, or one
 * found by walking up from the container. Other layout types reject a nester prefix and keep the
 * plain table. equals, hashCode and toString use both parts, and toString gives back the
 * "nesterID#table" form.
 */
package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.DataSourceNester;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;

/**
 * points to a data source table, optionally qualified by a DataSourceNester ID
 */
public class SourcePointer
{
    /**
     * Null when unqualified, as every pointer parsed in a non-generic layout is.
     */
    public final String m_sDsnID;
    public final String m_stable;

    /**
     * No validation is done; the table is taken as given, with no nester.
     */
    public SourcePointer(String p_stable)
    {
        m_sDsnID=null;
        m_stable = p_stable;
    }

    public SourcePointer(String p_sdsnID, String p_stable)
    {
        m_sDsnID = p_sdsnID;
        m_stable = p_stable;
    }

    public SourcePointer(LayoutPart p_container, String p_ssrc) throws IMException
    {
        String sdsnID = null;
        String sStable = p_ssrc;
        String errPrefix = "Bad source description (" + p_ssrc + "): ";
        int isharp = sStable.indexOf('#');
        // A '#' at position 0 is not treated as a separator, so "#t" keeps "#t" as the table name.
        if (isharp > 0)
        {
            if (!"generic".equals(p_container.getRoot().getLayoutType()))
                throw new IMException(errPrefix +
                        "DataSourceNesterID may be specified only in Generic Layouts.");
            sdsnID = sStable.substring(0, isharp);
            sStable = sStable.substring(isharp + 1);
            // The lookup starts from the root, so the nester may sit anywhere in the layout.
            LayoutPart lpDsn = p_container.getRoot().getDescendant(sdsnID);
            if (lpDsn == null || !(lpDsn instanceof DataSourceNester))
                throw new IMException(errPrefix + "Invalid DataSourceNesterID.");
            // no need for table consistency check here
        }
        if ("generic".equals(p_container.getRoot().getLayoutType()))
        {
            if (sdsnID == null)
            {
                // Auto-detect DataSourceNesterID
                LayoutPart lp = p_container;
                // The walk stops at the root. The first nester on the path whose data source lists
                // the table wins, so inner nesters shadow outer ones.
                while (!(lp instanceof LayoutRoot))
                {
                    if (lp instanceof DataSourceNester)
                    {
                        DataSourceNester dsn = (DataSourceNester)lp;
                        if (dsn.createDBLDS(null).getAllTables().contains(sStable))
                        {
                            sdsnID = lp.getID();
                            break;
                        }
                    }
                    lp = lp.getParent();
                }
                if (sdsnID == null)
                    throw new IMException(errPrefix + "Failed to autodetect DataSourceNester.");
            }
            else
            {
                // Validate DataSourceNesterID
                LayoutPart lpDsn = p_container.getRoot().getDescendant(sdsnID);
                if (lpDsn == null || !(lpDsn instanceof DataSourceNester))
                    throw new IMException(errPrefix + "invalid DataSourceNester ID.");
                DataSourceNester dsn = (DataSourceNester)lpDsn;
                // An explicit nester ID must also provide the table, which the first check above
                // did not verify.
                if (!dsn.createDBLDS(null).getAllTables().contains(sStable))
                    throw new IMException(errPrefix + "DataSourceNester doesn't contain " + sStable + ".");
            }
        }

        m_sDsnID = sdsnID;
        m_stable = sStable;
    }

    public boolean equals(Object p_obj)
    {
        if (p_obj == null || !(p_obj instanceof SourcePointer))
            return false;
        SourcePointer sp = (SourcePointer)p_obj;
        // An unqualified pointer equals only another unqualified pointer with the same table.
        if (m_sDsnID != null)
            return m_stable.equals(sp.m_stable) &&
                   m_sDsnID.equals(sp.m_sDsnID);
        else
            return m_stable.equals(sp.m_stable) &&
                   sp.m_sDsnID == null;
    }

    public int hashCode()
    {
        // Unqualified pointers hash to the table hash alone, which matches equals.
        return (m_sDsnID != null ? m_sDsnID.hashCode() * 10 : 0) +
                m_stable.hashCode();
    }

    public String toString()
    {
        return (m_sDsnID != null ? m_sDsnID + "#" : "") + m_stable;
    }

}
