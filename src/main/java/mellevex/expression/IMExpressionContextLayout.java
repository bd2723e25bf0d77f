package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * The fields of a layout type's lists: the colids of the tables of its data source. A Date
 * (yyyyMMdd_HHmmss) or DA column is a datetime, a DateTimeInterval column an interval (seconds),
 * as is a TM column (HHMMSS), another column that is no text a number, the rest strings.
 */
public class IMExpressionContextLayout extends IMExpressionContext
{
    /** The colids that the expression reads. */
    public final Set<String> m_colids = new HashSet<String>();
    private final String m_layoutType;
    private final DBLayoutDataSource m_dataSource;

    public IMExpressionContextLayout(String layoutType)
    {
        m_layoutType = layoutType;
        // When this is null every field is refused below.
        m_dataSource = DBLayoutFactory.getDefaultDBLDS(null, layoutType);
    }

    public IMExpression getFieldSQL(String colid) throws IMException
    {
        String db = IMBaseFieldManager.staticGetDbName(colid);
        // A field needs exactly one db column: none, or a list with ',', can't go into the SQL as
        // one value.
        if (m_dataSource == null || m_dataSource.getTableFor(colid) == null || db == null || db.indexOf(',') >= 0)
            throw new IMException("Unknown field '" + colid + "' in the layout " + m_layoutType);
        // Recorded only for accepted fields, so m_colids holds just what the SQL reads.
        m_colids.add(colid);
        String vr = IMBaseFieldManager.DEFAULTFIELDMANAGER.getVR(colid);
        if ("Date".equals(vr))
            return new IMExpression("datetime", "STR_TO_DATE(" + db + ",'%Y%m%d_%H%i%s')");
        if ("DA".equals(vr))
            return new IMExpression("datetime", "STR_TO_DATE(" + db + ",'%Y%m%d')");
        if ("DateTimeInterval".equals(vr))
            return new IMExpression("interval", db);
        if ("TM".equals(vr))
            return new IMExpression("interval", "TIME_TO_SEC(" + db + ")");
        // Any other VR: text columns are strings, the rest numbers.
        return new IMExpression(IMBaseFieldManager.staticIsChar(colid) ? "string" : "number", db);
    }
}
