package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.HashMap;
import java.util.Map;

/**
 * A layout data source that imports multiple other layout data sources.  It can manage
 * several layout data sources simultaneously.
 *
 */
public class ContainerDataSource implements LayoutDataSource {
    /**
     * Ids are unique: adding a duplicate or removing an unknown id throws. Not synchronized.
     */
    private Map<String, LayoutDataSource> m_children = new HashMap<String, LayoutDataSource>();
    private final IMSession m_is;

    public ContainerDataSource(IMSession is) {
        m_is = is;
    }

    /**
     * Imports a layout data source into the container with the
     * specified identifier.
     * @param id data source identifier
     * @param lds the layout data source
     * @throws RuntimeException if this identifier already exists
     */
    public void addDataSource(String id, LayoutDataSource lds) {
        if(m_children.containsKey(id)) {
            throw new RuntimeException("Trying to add dataSource with an already existing ID: " + id);
        }
        m_children.put(id, lds);
    }

    /**
     * removes a data source from this container
     * @param id data source identifier
     * @throws RuntimeException if not found
     */
    public void removeDataSource(String id) {
        if(!m_children.containsKey(id)) {
            throw new RuntimeException("Trying to remove a non-existing dataSource: " + id);
        }
        m_children.remove(id);
    }

    /**
     * get a reference to a data source based on its identifier
     */
    public LayoutDataSource getDataSource(String id) {
        // Returns null for an unknown id.
        return m_children.get(id);

    }

    /**
     * Checks Fieldpointer to see that it has a valid dsnid.
     */
    private void checkField(FieldPointer pointer) {
        // Only a null id is rejected here. An unknown non-null id makes the delegating get return
        // null, and the call then throws NullPointerException.
        if (pointer.m_source.m_sDsnID == null) {
            throw new RuntimeException("ContainerDataSource called with FieldPointer containing null DsnID.");
        }
    }

    /**
     * Checks SourcePointer to see that it has a valid dsnid.
     */
    private void checkSource(SourcePointer pointer) {
        if (pointer.m_sDsnID == null) {
            throw new RuntimeException("ContainerDataSource called with SourcePointer containing null DsnID.");
        }
    }

    /**
     * Field pointers are forwarded unchanged to the child named by their source's id.
     */
    public String getFormInputName(FieldPointer pointer) {
        checkField(pointer);
        return m_children.get(pointer.m_source.m_sDsnID).getFormInputName(pointer);
    }

    /**
     * The child receives a fresh pointer built only from m_stable, so the container's id is not
     * passed on.
     */
    public int getRepeatCount(SourcePointer source) {
        checkSource(source);
        return m_children.get(source.m_sDsnID).
            getRepeatCount(new SourcePointer(source.m_stable));
    }

    public int getRepeatPointer(SourcePointer source) {
        checkSource(source);
        return m_children.get(source.m_sDsnID).
            getRepeatPointer(new SourcePointer(source.m_stable));
    }

    public void setRepeatPointer(SourcePointer pointer,int newPointer) {
        checkSource(pointer);
        m_children.get(pointer.m_sDsnID).
           setRepeatPointer(new SourcePointer(pointer.m_stable) , newPointer);
    }

    public IMSession getSession() {
        return m_is;
    }

    public String getValue(FieldPointer pointer) {
        checkField(pointer);
        return m_children.get(pointer.m_source.m_sDsnID).getValue(pointer);
    }

    public String getValue(FieldPointer pointer, String sRepeat) {
        checkField(pointer);
        return m_children.get(pointer.m_source.m_sDsnID).getValue(pointer,sRepeat);
    }

    public boolean isEditable(FieldPointer pointer) {
        checkField(pointer);
        return m_children.get(pointer.m_source.m_sDsnID).isEditable(pointer);
    }
}
