package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The studies of the worklist: the rows of the study table (the field manager's table) that the
 * list's filters keep, in its order, each study once (key SYUI).
 */
public class WorklistResult extends SQLResult
{
    /** Throws IMGeneralException when the list names a field that the field dictionary doesn't hold. */
    public WorklistResult(TableDescriptor td) throws IMException
    {
        // SYUI is the unique field, so each study is listed once.
        super(td.getFieldManager(), td.getTableParams(), new String[] {"SYUI"});
        List<String> fields = new ArrayList<String>();
        for (String f : td.getFields())
            fields.add(f);
        fields.addAll(td.getFilters().stringPropertyNames());
        // Sort entries carry two characters before the field name. They are dropped to check the
        // field.
        for (String s : td.getSort())
            fields.add(s.substring(2));
        // Every field is checked before any query, so an outdated list fails here with a message.
        for (String col : fields)
            if (IMBaseFieldManager.staticGetUiName(col) == null)
                throw new IMGeneralException("Unknown field in context: " + col
                        + " most likely you tried to open an old list that references a field that no longer exists in the database.<br>"
                        + " If this is the case, please delete and re-create this list.", null, null, "/cases/lists.jsp?cListType=0");
    }
}
