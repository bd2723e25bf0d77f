/*
 * Serves field values for report layouts from three sources: a list of interpretation property
 * sets, a list of external property sets and a study worklist result. The table name in a field
 * pointer's source picks the source. "report" always reads the first interpretation, while
 * "addendum" and "external" read the entry chosen by a repeat cursor, which the caller moves with
 * setRepeatPointer before reading. Editability and form input names are built on the same lookups,
 * and a "statid" of "APPROVED" makes report or addendum fields read-only.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Properties;
import java.util.Vector;

/**
 * This describes a typical object for interpreted studies.
 * It contains a reference to the study, the list of it's interpretations and externals
 * and all data folding methods, which fit for the interpretation forms editing.
 */
public class ReportDataSource implements LayoutDataSource
{
    /**
     * Table names matched against a source pointer's m_stable in every lookup below; any other
     * table yields "" from getValue and -1 from the repeat methods.
     */
    public static final String STUDY = "study";
    public static final String REPORT = "report";
    public static final String ADDENDUM = "addendum";
    public static final String EXTERNAL = "external";
    IMSession m_is;
    Vector<Properties> m_interpretations;
    Vector<Properties> m_externals;
    WorklistResult m_studyResult;
    /**
     * Cursor into m_interpretations. Index 0 is the report itself, so addenda start at 1 and the
     * value is stored as the repeat pointer plus one.
     */
    private int m_iaddendumNum;
    /**
     * Cursor into m_externals, stored as the repeat pointer unchanged; getValue turns it into the
     * negative num that getInterpretation expects.
     */
    private int m_iexternalNum;

    public ReportDataSource(IMSession is, Vector<Properties> p_interpretations, Vector<Properties> p_externals, WorklistResult p_studyResult)
    {
        m_is = is;
        m_interpretations = p_interpretations;
        m_externals = p_externals;
        m_studyResult = p_studyResult;
        // Both cursors start at zero, so until setRepeatPointer is called "addendum" reads the
        // report entry at index 0 and "external" reads the first external.
        m_iaddendumNum = 0;
        m_iexternalNum = 0;
    }


    protected static Properties getInterpretation(int num, Vector<Properties> interpretations, Vector<Properties> externals)
    {
        return getInterpretation(num, false, interpretations, externals);
    }

    // non-negative numbers index the interpretations, negative ones the externals (-1 is the first)
    protected static Properties getInterpretation(int num, boolean isReport, Vector<Properties> interpretations, Vector<Properties> externals)
    {
        // isReport overrides num entirely and selects the first interpretation.
        if (isReport)
            return interpretations.get(0);
        Properties ip = null;
        if (num > -1)
            ip = interpretations.get(num);
        else
            ip = externals.get(-1 * num - 1);
        return ip;
    }

    /**
     * returns the value of a field.
     *
     * @param fieldPointer
     */
    public String getValue(FieldPointer fieldPointer)
    {
        return getValue(fieldPointer, null);
    }

    /**
     * returns the value of a field.
     *
     * @param fieldPointer
     * @param defaultValue to be returned if the value is NULL
     */
    public String getValue(FieldPointer fieldPointer, String defaultValue)
    {
        String ret = "";
        // Requires fieldPointer.m_source to be non-null; pointers parsed for a macro carry a null
        // source.
        String stable = fieldPointer.m_source.m_stable;
        // For these three tables the data comes from the interpretation lists; a study without a
        // report (no interpretations) gives defaultValue.
        if (stable.equals(ADDENDUM) || stable.equals(REPORT) || stable.equals(EXTERNAL))
        {
            Properties ip = null;
            if (m_interpretations == null)
                return defaultValue;
            if (stable.equals(REPORT))
                ip = getInterpretation(0, m_interpretations, m_externals);
            else if (stable.equals(ADDENDUM))
                ip = getInterpretation(m_iaddendumNum, m_interpretations, m_externals);
            else if (stable.equals(EXTERNAL))
                ip = getInterpretation(-1 * m_iexternalNum - 1, m_interpretations, m_externals);
            else
                throw new RuntimeException("invalid field: " + fieldPointer);

            // A key absent from the selected property set yields defaultValue.
            ret = ip.getProperty(fieldPointer.m_sfieldID, defaultValue);
        }
        if (stable.equals(STUDY))
        {
            // Without a study result this returns null rather than defaultValue, unlike the
            // interpretation branch.
            if (m_studyResult == null)
                return null;
            ret = m_studyResult.getValue(fieldPointer.m_sfieldID, defaultValue);
        }
        return ret;
    }

    /**
     * get # repeats for a given table.
     */
    public int getRepeatCount(SourcePointer sourcePointer)
    {
        // Addendum count is the interpretation count minus the report entry: 3 interpretations
        // give 2 addenda. With no list the result is -1, whereas externals give 0.
        if (ADDENDUM.equals(sourcePointer.m_stable))
        {
            if (m_interpretations != null)
                return m_interpretations.size() - 1;
            else
                return -1;
        }
        else if (EXTERNAL.equals(sourcePointer.m_stable))
        {
            if (m_externals != null)
                return m_externals.size();
            else
                return 0;
        }
        return -1;
    }

    public int getRepeatPointer(SourcePointer sourcePointer)
    {
        if (ADDENDUM.equals(sourcePointer.m_stable))
        {
            // Undoes the plus one applied in setRepeatPointer: setting 0 stores 1, and reading it
            // back gives 0.
            if (m_interpretations != null)
                return m_iaddendumNum - 1;
            else
                return 0;
        }
        else if (EXTERNAL.equals(sourcePointer.m_stable))
        {
            if (m_externals != null)
                return m_iexternalNum;
            else
                return 0;
        }
        return -1;
    }

    public void setRepeatPointer(SourcePointer sp, int pointer)
    {
        // Pointer 0 selects the first addendum, which is interpretations index 1.
        if (ADDENDUM.equals(sp.m_stable))
            m_iaddendumNum = pointer + 1;
        if (EXTERNAL.equals(sp.m_stable))
            m_iexternalNum = pointer;
    }

    public IMSession getSession()
    {
        return m_is;
    }

    public boolean isFinal()
    {
        // Checks the addendum currently selected by the cursor, so the answer changes as
        // setRepeatPointer moves it.
        return "APPROVED".equals(getValue(new FieldPointer(ADDENDUM, "statid")));
    }

    public boolean isReportFinal()
    {
        return "APPROVED".equals(getValue(new FieldPointer(REPORT, "statid")));
    }

    public String getFormInputName(FieldPointer fieldPointer)
    {
        String result = "";
        if (fieldPointer.m_source.m_stable.equals(ADDENDUM))
            result = "int" + getValue(new FieldPointer(ADDENDUM, "InterpretationNum")) + "_";
        return result + fieldPointer.m_sfieldID;
    }

    public boolean isEditable(FieldPointer fieldPointer)
    {
        String stable = fieldPointer.m_source.m_stable;
        // External and study fields are never editable, report fields stay editable until the
        // report is approved, and every other table, addendum included, follows the approval of
        // the current addendum.
        if (stable.equals(EXTERNAL) || stable.equals(STUDY))
        {
            return false;
        }
        else if (stable.equals(REPORT))
        {
            return !isReportFinal();
        }
        return !isFinal();
    }
}
