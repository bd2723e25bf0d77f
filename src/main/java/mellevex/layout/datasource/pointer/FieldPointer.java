/*
 * Identifies one field of a data source, optionally wrapped in an aggregate function or naming a
 * macro instead of a field. A pointer is built either directly from table and field names or by
 * parsing a layout field description. When parsing, DB-type layouts check or infer the table
 * against the field manager's column catalogue, and the table is then resolved into a
 * SourcePointer relative to the containing layout part. All fields are final, and equals and
 * hashCode agree on source, aggregate, macro and field.
 */
package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDescriptor;

import java.util.HashSet;
import java.util.Set;

/**
 * points to a field of a data table.
 */
public class FieldPointer
{
    /**
     * Aggregate names accepted in descriptions. The parsed name is lower-cased first, so "MAX[x]"
     * is accepted as "max".
     */
    private static final Set<String>VALIDAGGREGATES;
    static
    {
        VALIDAGGREGATES = new HashSet<>();
        VALIDAGGREGATES.add("min");
        VALIDAGGREGATES.add("max");
        VALIDAGGREGATES.add("avg");
        VALIDAGGREGATES.add("sum");
        VALIDAGGREGATES.add("count");
    }

    public final SourcePointer m_source;
    public final String m_sfieldID;
    public final String m_smacroID;
    public final String m_sAggregateFunction;
    /**
     * Layout part the description was parsed in; null for pointers built from table and field
     * names.
     */
    public final LayoutPart m_container;
    /**
     * Performs no catalogue or layout checks; the source has no nester ID and there is no
     * aggregate or macro.
     */
    public FieldPointer(String p_stable, String p_sfieldID)
        {
        if (p_stable == null)
            {
            throw new RuntimeException("invalid FieldInstancePointer initialization: table is NULL.");
            }
        if (p_sfieldID == null)
            {
            throw new RuntimeException("invalid FieldInstancePointer initialization: fieldID is NULL.");
            }
        m_source = new SourcePointer(p_stable);
        m_sfieldID = p_sfieldID;
        m_sAggregateFunction = null;
        m_smacroID = null;
        m_container = null;
        }

    // parses descriptions like "table_field", "field", "agg[field]" or "agg[{macro}]"
    public FieldPointer(LayoutPart p_container, String fieldDescr) throws IMException
    {
        // Only DB-type layouts validate column IDs against the table catalogue.
        boolean dbLayout = LayoutDescriptor.isLayoutTypeDBType(p_container.getRoot().getLayoutType());
        String errPrefix = "Bad field description (" + fieldDescr + "): ";
        m_container = p_container;
        String sfield = fieldDescr;
        String sstable = null;
        // The first underscore splits table from field, so "a_b_c" gives table "a" and field
        // "b_c".
        int n =  sfield.indexOf('_');
        if (n > -1)
            {
            sstable = sfield.substring(0, n);
            sfield = sfield.substring(n + 1);
            }
        n = sfield.indexOf('[');
        if (n > -1)
            {
            if (!sfield.endsWith("]"))
                throw new IMException(errPrefix + "Unterminated aggregate function.");
            // The function name is everything before '[', so "Sum[x]" gives "sum".
            m_sAggregateFunction = sfield.substring(0, n).toLowerCase();
            if (!VALIDAGGREGATES.contains(m_sAggregateFunction))
                throw new IMException(errPrefix + "Invalid aggregate function.");
            sfield = sfield.substring(n + 1);
            // Strips the brackets: "sum[x]" leaves "x".
            sfield = sfield.substring(0, sfield.length() - 1);
            if (sfield.startsWith("{"))
                {
                sfield = sfield.substring(1);
                // The closing brace is optional, so "{m" and "{m}" both give macro "m".
                if (sfield.endsWith("}"))
                    sfield = sfield.substring(0, sfield.length() - 1);
                m_sfieldID = null;
                m_smacroID = sfield;
                }
            else
                {
                m_sfieldID = sfield;
                m_smacroID = null;
                }
            // Rejects aggregating a character column. For macros the macro name is passed to the
            // same check.
            if (sfield != null && IMBaseFieldManager.staticIsChar(sfield))
                throw new IMException(errPrefix + "Can not aggregate string values.");
            }
        else
            {
            m_sfieldID = sfield;
            m_sAggregateFunction = m_smacroID = null;
            }
        // Macro pointers skip table resolution and keep m_source null.
        if (m_sfieldID != null)
            {
            if (sstable == null)
                {
                // Without a table prefix, only DB layouts can infer the table; any other layout
                // type rejects the description.
                if (dbLayout)
                    {
                    // The table is inferred only when exactly one table holds the column; zero or
                    // several matching tables reject the description.
                    Set<String> tables = IMBaseFieldManager.staticGetTableNames(sfield);
                    switch (tables.size())
                        {
                    case 0:
                        throw new IMException(errPrefix + "Unknown COLID: " + sfield);
                    case 1:
                        sstable = tables.iterator().next();
                        break;
                    default:
                        throw new IMException(errPrefix + "Can not determine table for COLID: " + sfield);
                        } // endswitch
                    } // endif
                else
                    throw new IMException(errPrefix + "Can not determine source.");
                }
            else
                {
                if (dbLayout)
                    {
                    // With a prefix, DB layouts require the named table to list the column, while
                    // other layout types accept any prefix.
                    Set<String> tables = IMBaseFieldManager.staticGetTableNames(sfield);
                    // Note: Empty set also sorts here
                    if (!tables.contains(sstable))
                        {
                        throw new IMException(errPrefix + "Table (" + sstable + ") does not contain COLID: " + sfield);
                        } // endif
                    } // endif
                } // endif
            try
                {
                // Nester qualification and checks happen in SourcePointer; its error message is
                // re-thrown with this description's prefix.
                m_source = new SourcePointer(p_container, sstable);
                }
            catch (IMException e)
                {
                throw new IMException(errPrefix + e.getMessage());
                } // endcatch
            } // endif
        else
            {
            m_source = null;
            } // endelse
        }


    /**
     * Copies references, so the copy shares the source pointer and container with the original.
     */
    public FieldPointer(FieldPointer fieldPointer)
    {
        m_container = fieldPointer.m_container;
        m_sfieldID = fieldPointer.m_sfieldID;
        m_source = fieldPointer.m_source;
        m_smacroID = fieldPointer.m_smacroID;
        m_sAggregateFunction =  fieldPointer.m_sAggregateFunction;
    }

    /**
     * Null-safe equality in which two nulls count as equal.
     */
    private boolean egaal(Object p_obj1, Object p_obj2)
        {
        return p_obj1 == null ? p_obj2 == null : p_obj1.equals(p_obj2);
        }

    public boolean equals(Object p_obj)
        {
        if (p_obj == null || !(p_obj instanceof FieldPointer))
            return false;
        FieldPointer fp = (FieldPointer)p_obj;
        // m_container is not compared, so the same field parsed in different layout parts is
        // equal.
        return  egaal(m_sAggregateFunction, fp.m_sAggregateFunction) &&
                egaal(m_source, fp.m_source) &&
                egaal(m_smacroID, fp.m_smacroID) &&
                egaal(m_sfieldID, fp.m_sfieldID);
        }

    /**
     * Folds in only the non-null parts, multiplying by 10 at each step: source hash s and field
     * hash f give 10*s + f. Equal pointers have the same null parts, so they hash alike.
     */
    public int hashCode()
        {
        int h = 0;
        if (m_source != null)
            h = m_source.hashCode();
        if (m_sAggregateFunction != null)
            h = 10 * h + m_sAggregateFunction.hashCode();
        if (m_smacroID != null)
            h = 10 * h + m_smacroID.hashCode();
        if (m_sfieldID != null)
            h = 10 * h + m_sfieldID.hashCode();
        return h;
        }

    public String toString()
        {
        // A macro pointer shows only its macro name.
        if (m_smacroID != null)
            return "FieldPointer(<" + m_smacroID + ">)";
        else if (m_sAggregateFunction != null)
            return "FieldPointer(" + m_source + ", " + m_sAggregateFunction +
                    "(" + m_sfieldID + "))";
        else
            return "FieldPointer(" + m_source + ", " + m_sfieldID + ")";
        }
}
