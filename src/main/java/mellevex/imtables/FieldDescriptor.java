/*
 * Holds one field's database name and type, UI name, VR, default sort and table names; having no
 * setters, it relies on code in this package assigning its fields directly.
 */
package mellevex.imtables;

import java.util.Set;

/**
 * contains all infos about one field
 */
class FieldDescriptor {
    String m_dbname;
    String m_dbtype;
    String m_uiname;
    String m_vr;
    String m_defsort;
    
    Set<String> m_tableNames;
    String getUiName() {
        return m_uiname;
    }
    String getVR() {
        return m_vr;
    }
    String getDefSort() {
        return m_defsort;
    }
    Set<String> getTableNames() {
        return m_tableNames;
    }
    String getDbName(){
        return m_dbname;
    }
    String getDbType(){
        return m_dbtype;
    }

}
