package mellevex.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One table of a page: what it shows (TableParams), how it looks (TableProperties), its fields
 * (FieldManager), its rows (Result), the cells above it and the actions of each row.
 */
public class TableDescriptor
{
    private String m_tablePackage;
    protected TableParams m_tableParams;
    protected TableProperties m_tableProperties;
    protected FieldManager m_fieldManager;
    protected Result m_result;
    /**
     * Top cells and link actions keep the order in which they were added.
     */
    protected List<TopCell> m_topCells = new ArrayList<TopCell>();
    protected List<LinkAction> m_linkActions = new ArrayList<LinkAction>();
    /**
     * Both start true; only a subclass can change them, as the fields are protected and there are
     * no setters.
     */
    protected boolean m_sortable = true;
    protected boolean m_filterable = true;

    /** The package of the table's classes (the field managers and results). */
    public void setTablePackage(String tablePackage)
    {
        m_tablePackage = tablePackage;
    }

    public void setTableParams(TableParams tp)
    {
        m_tableParams = tp;
    }

    public TableParams getTableParams()
    {
        return m_tableParams;
    }

    public void setTableProperties(TableProperties tp)
    {
        m_tableProperties = tp;
    }

    public TableProperties getTableProperties()
    {
        return m_tableProperties;
    }

    public void setFieldManager(FieldManager fm)
    {
        m_fieldManager = fm;
    }

    public FieldManager getFieldManager()
    {
        return m_fieldManager;
    }

    public void setResult(Result r)
    {
        m_result = r;
    }

    public Result getResult()
    {
        return m_result;
    }

    public void addTopCell(TopCell cell)
    {
        m_topCells.add(cell);
    }

    public void addLinkAction(LinkAction action)
    {
        m_linkActions.add(action);
    }

    public boolean isSortable()
    {
        return m_sortable;
    }

    public boolean isFilterable()
    {
        return m_filterable;
    }

    /**
     * These read through the table params, so setTableParams has to come before any of them.
     */
    public String[] getSort()
    {
        return m_tableParams.getSort();
    }

    public Properties getFilters()
    {
        return m_tableParams.getFilters();
    }

    public String[] getFields()
    {
        return m_tableParams.getFields();
    }
}
