package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.Result;

/**
 * The data of a notification about a saved list (a "notify" layout): the list ("owner/name", as
 * cList_0 names it), its display name, and a study of the list (source "study", the current row of
 * the result). It has no repeating sources and nothing is editable.
 */
public class NotifyDataSource implements LayoutDataSource {
    private final IMSession m_is;
    private final String m_list;
    private final String m_listDisp;
    private final Result m_study;

    public NotifyDataSource(IMSession is, String list, String listDisp, Result study) {
        m_is = is;
        m_list = list;
        m_listDisp = listDisp;
        m_study = study;
    }

    public String getList() {
        return m_list;
    }

    public String getListDisp() {
        return m_listDisp;
    }

    public String getValue(FieldPointer pointer) {
        // With no default, a field without a value yields null.
        return getValue(pointer, null);
    }

    public String getValue(FieldPointer pointer, String dflt) {
        // Only fields of the source STUDY are read, from the study's current row; any other
        // source, or no study, yields dflt.
        return ReportDataSource.STUDY.equals(pointer.m_source.m_stable) && m_study != null
                ? m_study.getValue(pointer.m_sfieldID, dflt) : dflt;
    }

    public String getFormInputName(FieldPointer pointer) {
        // The bare field id, with no source or row part.
        return pointer.m_sfieldID;
    }

    public int getRepeatCount(SourcePointer source) {
        // -1 for every source, since none repeats.
        return -1;
    }

    public int getRepeatPointer(SourcePointer source) {
        return -1;
    }

    /**
     * Ignored: there is no repeating source whose row could move.
     */
    public void setRepeatPointer(SourcePointer source, int pointer) {
    }

    public IMSession getSession() {
        return m_is;
    }

    public boolean isEditable(FieldPointer pointer) {
        return false;
    }
}
