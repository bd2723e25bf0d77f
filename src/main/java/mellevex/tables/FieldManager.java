/*
 * Base for per-table field handling when tables are rendered: subclasses supply display text,
 * header names, filter display, input and processing, and table lookups. The base provides HTML
 * display defaults for single and multiple values, lets every field be sorted and filtered, gives
 * "A" as the default sort and tests whether a column has an enumeration type.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;

import java.util.Map;
import java.util.Properties;

public abstract class FieldManager
{
    public abstract String displayText(String s, String field, Result r, 
                                       Properties props);
    public abstract String displayText(String[] s, String field, Result r,
                                       Properties props); 
    public abstract String displayProcessable(String s, String field);

    public String display(String s, String field, Result r, Properties props,
                          IMSession mysession) 
    {
        // A null or empty value becomes a non-breaking space so the HTML cell is not left empty.
        if (s == null || "".equals(s)) 
        {
            return "&nbsp;";
        }
        else 
        {
            return s;
        }
    }

    public String display(String[] s, String field, Result r, 
                          Properties props, IMSession mysession) 
    {
        if (s == null) 
        {
            return "&nbsp;";
        }
        else
        {
            // Non-null values are joined with "; " and the leading separator is cut off, so {"a",
            // null, "b"} gives "a; b". An array that is empty or all null gives "&nbsp;", but {""}
            // gives "" because the separator alone is not empty.
            String result = "";
            for (int i = 0; i < s.length; i++) 
            {
                if (s[i] != null)
                {
                    result += "; " + s[i];
                }
            }

            if ("".equals(result)) 
            {
                return "&nbsp;";
            }
            else
            {
                return result.substring(2);
            }
        }
    }

    /**
     * Returning true for every field means the sort link appears on each column unless a subclass
     * overrides this.
     */
    public boolean isSortable(String field) 
    {
        return true;
    }

    public boolean isFilterable(String field) 
    {
        return true;
    }
    
    public abstract String getHeaderName(String field);
    public abstract String displayFilter(String filter, String field);
    
    public String getDefSort(String field) 
    { 
        return "A"; 
    }

    public abstract String[] getTableNames();
    public abstract String   getTableName();
    public abstract String   getTableName(String colid);

    public abstract String inputFilter(IMSession s, String field, String user, 
                                       Properties props) throws IMException;

    public abstract String processFilter(String field, Map<String, String[]> parameterMap);

    public abstract boolean isInTable(String table, String colid);

    /**
     * True only when the column's type, as looked up by table and column id, is an IMTypeEnum.
     */
    public static boolean isEnum(String table, String colid)
    {
        IMType t = IMType.getTypeFor(table, colid);

        return (t instanceof IMTypeEnum);
    }
}
