package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The base of the validators of the scheduler's records: the values of the entry's records, the
 * mandatory fields, the refresh that a changed field or record asked for, queries of the
 * database, and the messages and the audit log.
 */
public abstract class DBValidator extends Validator {
    /**
     * The table names are resolved from the settings when the validator is created.
     */
    protected String m_schPatientTable = IMEnv.getEnv("SCHEDULERPATIENTTBL");
    protected String m_schProcedureTable = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
    protected String m_schFacilityTable = IMEnv.getEnv("SCHEDULERFACILITYTBL");
    protected String m_schOrderInsurerTable = IMEnv.getEnv("SCHEDULERORDERINSURERTBL");
    protected String m_schPatientInsurerTable = IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL");
    protected String m_schInsurerTable = IMEnv.getEnv("SCHEDULERINSURERTBL");
    protected String m_schOrderReferrerTable = IMEnv.getEnv("SCHEDULERORDERREFERRERTBL");
    protected String m_schProcedureInterRelationTable = IMEnv.getEnv("SCHEDULERINTERTBL");
    protected String m_schDeviceProcedureTable = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
    protected String m_schCombinedProcedureTable = IMEnv.getEnv("SCHEDULERCOMBPROCTBL");
    protected String m_schDeviceTable = IMEnv.getEnv("SCHEDULERDEVICETBL");

    /** The mandatory colids: true for an error, false for a warning. */
    private final Map<String, Boolean> m_mandatory = new LinkedHashMap<String, Boolean>();

    private DBLayoutDataSource getSource() {
        // The validator's data source must be a DBLayoutDataSource.
        return (DBLayoutDataSource) m_dataSource;
    }

    private DBLDSRecord getRoot() {
        DBLDSEntry entry = getSource().getEntry();
        // Null when the source has no entry; callers then treat values as "".
        return entry == null ? null : entry.getRootRecord();
    }

    /** The value in the current record of the colid's table; "" when there is none. */
    public String getValue(String colid) {
        String v = getSource().getValue(colid);
        // Null becomes "", so the checks below only test for "".
        return v == null ? "" : v;
    }

    /** The value that the main record has in the database ("" for a new one). */
    protected String getDBValue(String colid) {
        return getRoot() == null ? "" : getRoot().getDBValue(colid);
    }

    protected void setValue(String colid, String value) {
        // The value goes to the current record of the colid's table, found by that table's current
        // id; if there is no such record, it is dropped.
        String table = getSource().getTableFor(colid);
        DBLDSRecord r = getSource().getEntry().getRecord(table, getSource().getIDFieldVal(table));
        if (r != null)
            r.setValue(colid, value);
    }

    public void doPreValidation() {
        // Cleared before the base pre-validation, so the marks of an earlier run are gone but
        // marks made during this one remain.
        m_mandatory.clear();
        super.doPreValidation();
    }

    protected void setMandatoryError(String colid) {
        setMandatory(colid, true);
    }

    protected void setMandatoryWarning(String colid) {
        setMandatory(colid, false);
    }

    /** Makes the colid mandatory: its being empty is an error (or a warning). */
    protected void setMandatory(String colid, boolean error) {
        // Setting a colid again replaces its severity but keeps its place; messages follow the
        // order of first marking.
        m_mandatory.put(colid, error);
    }

    /** Whether the colid is mandatory; null when it is not. */
    public Boolean isMandatoryError(String colid) {
        return m_mandatory.get(colid);
    }

    protected void checkMandatoryFields() {
        // An absent value counts as empty, since getValue gives ""; whitespace does not.
        for (Map.Entry<String, Boolean> e : m_mandatory.entrySet())
            if ("".equals(getValue(e.getKey())))
                (e.getValue() ? m_errors : m_warnings).add(getLabel(e.getKey()) + " is mandatory.");
    }

    /** The colid of the field whose change asked for this refresh (request property refreshingField). */
    protected String getRefreshingColid() {
        String field = m_session.imRequest.getVal("refreshingField");
        // The refreshing field is a form input name; a name that cannot be decomposed gives null.
        FieldInstancePointer fip = field == null ? null : DBLayoutDataSource.decomposeFormInputName(field);
        return fip == null ? null : fip.m_sfieldID;
    }

    /** fieldChange, recAdd or recDel (request property refreshType), or null. */
    protected String getRefreshType() {
        return m_session.imRequest.getVal("refreshType");
    }

    /** The records that the refresh concerns (request property refreshingRecs, encoded RecordPointers). */
    protected RecordIterator getRefreshingRecords() {
        List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
        String[] recs = m_session.imRequest.getVals("refreshingRecs");
        // Pointers with no matching record are skipped; no parameter gives an empty iterator.
        for (int i = 0; recs != null && i < recs.length; i++) {
            DBLDSRecord r = getSource().getEntry().getRecord(new RecordPointer(recs[i]));
            if (r != null)
                records.add(r);
        }
        return new RecordIterator(records);
    }

    /** The entry's records of the table. */
    protected RecordIterator getIterator(String table) {
        List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
        // With no entry, the iterator is empty.
        if (getRoot() != null)
            for (DBLDSRecord r : getRoot().getSubTreeRecs(true))
                if (r.m_stable.equals(table))
                    records.add(r);
        return new RecordIterator(records);
    }

    /** The record of the table with the id, read from the database (none when there is no such one). */
    protected RecordIterator getExternalRecord(String table, String id) {
        // A null layout type; the source loads the record with the id. A null id always gives an
        // empty iterator.
        DBLayoutDataSource lds = new DBLayoutDataSource(m_session, null, table, DBLayoutDataSource.getIDColid(table), id);
        List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
        if (id != null && lds.getEntry() != null)
            records.add(lds.getEntry().getRootRecord());
        return new RecordIterator(records);
    }

    /** Copies the values of the source record's columns {from, to} into the target record (the main record when null). */
    protected void copyValues(String[][] pairs, RecordIterator source, RecordIterator target) {
        for (String[] pair : pairs) {
            // A null target writes to the current records through setValue. For example, {{"0BII",
            // "0QII"}} copies the source's 0BII into the target's 0QII.
            if (target == null)
                setValue(pair[1], source.getValue(pair[0]));
            else
                target.setValue(pair[1], source.getValue(pair[0]));
        }
    }

    protected GregorianCalendar getCalendarFromDate(String date) {
        return SchedulerInterface.getCalendarFromDate(date);
    }

    /** The time the order is for: its start once it is scheduled (state -40 or later), else now. */
    protected GregorianCalendar getOrderCalendar(int status) {
        String start = getValue("0ZSS");
        // A status below -40, or a start shorter than 8 characters, gives the current time: status
        // -50 uses now, while status -40 with a start uses that start.
        return status >= -40 && start.length() >= 8 ? getCalendarFromDate(start) : new GregorianCalendar();
    }

    protected String addTimes(String time1, String time2) {
        return SchedulerInterface.addTimes(time1, time2);
    }

    protected String getLabel(String colid) {
        String ui = IMBaseFieldManager.staticGetUiName(colid);
        return ui == null ? colid : ui;
    }

    protected void shouldBeUnique(String colid, String page) {
        // No extra columns are shown in the warnings.
        shouldBeUnique(colid, page, new String[0]);
    }

    /** A warning when another record of the table has the same value of the colid. */
    protected void shouldBeUnique(String colid, String page, String[] showCols) {
        String value = getValue(colid);
        String table = getSource().getTableFor(colid);
        // An empty value, or a colid in none of the source's tables, is not checked.
        if ("".equals(value) || table == null)
            return;
        String idColid = DBLayoutDataSource.getIDColid(table);
        String id = IMBaseFieldManager.staticGetDbName(idColid);
        try {
            // The record itself is left out by its id, and deleted rows are hidden by the appended
            // clause. Only the value and the id are bound as parameters.
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE "
                    + IMBaseFieldManager.staticGetDbName(colid) + "=? AND " + id + "<>?" + DBLDSWrapperSqlResult.createHideDeletedWhereClause(table));
            st.setString(1, value);
            st.setString(2, getValue(idColid));
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String shown = "";
                for (String c : showCols)
                    shown += ", " + getLabel(c) + " " + IMType.getTypeForColid(c).displayText(rs.getString(IMBaseFieldManager.staticGetDbName(c)));
                // Each matching row gives one warning; for example, page "PatientPage" shows as
                // "Patient".
                m_warnings.add(getLabel(colid) + " " + IMType.getTypeForColid(colid).displayText(value) + " is also that of the " + page.replace("Page", "") + " "
                        + rs.getString(id) + shown + ".");
            }
            st.close();
        } catch (SQLException e) {
            // A database error is only logged: no warning is added, and validation goes on.
            Helper.ERRORLOG("DBValidator.shouldBeUnique", Helper.throwable2String(e));
        }
    }

    /** A warning for each of the colids that is empty. */
    protected void shouldBeFilled(String[] colids) {
        for (String colid : colids)
            if ("".equals(getValue(colid)))
                m_warnings.add(getLabel(colid) + " should be filled.");
    }

    /**
     * A warning, for the reason, when the record has no attachment of the type (AttachmentManager:
     * the attachment attachmentType of the record of the type context).
     */
    protected void shouldHaveAttachment(String reason, String context, String attachmentType) {
        // The attachment is looked up by the main record's row id.
        if (AttachmentManager.getFile(context, getRoot().m_srowID, attachmentType) != null)
            return;
        m_warnings.add(reason + ": the " + attachmentType + " should be attached.");
    }

    /**
     * A warning when the patient has an earlier order of the procedure that the insurer pays
     * (an order insurer record of it), with the colids showCols of those orders.
     */
    protected void shouldNotBeRelatedProcedures(String patientID, String procedure, String insurer, String before, String message, String[] showCols) {
        Properties filters = new Properties();
        filters.setProperty("0ZPI", patientID);
        filters.setProperty("0ZRI", procedure);
        filters.setProperty("0QII", insurer);
        filters.setProperty("0ZSS", "(-" + before + ")()()");
        // A saved order is kept out of its own comparison by the "!" filter on its id; a new order
        // has an empty 0ZID and no such filter.
        if (!"".equals(getValue("0ZID")))
            filters.setProperty("0ZID", "!" + getValue("0ZID"));
        MTDBIterator it = getMTDBIterator(showCols, filters);
        // One warning per matching earlier order.
        while (it.next()) {
            String shown = "";
            for (String c : showCols)
                shown += " " + getLabel(c) + " " + it.getValue(c);
            m_warnings.add(message + shown);
        }
    }

    /** An error with the message when the user has none of the rights. */
    protected void needRights(String rights, String message) {
        if (!m_session.hasRight(rights))
            m_errors.add(message);
    }

    protected DBIterator getDBIterator(String[] colIds, Properties filters) {
        return new DBIterator(colIds, filters);
    }

    protected MTDBIterator getMTDBIterator(String[] colIds, Properties filters) {
        return new MTDBIterator(colIds, filters);
    }

    private boolean isTextOnly(IMSession session) {
        // TextOnly requests get "#Key=message" lines instead of HTML.
        return "TextOnly".equals(session.imRequest.getVal("cDisplayType"));
    }

    private void print(IMSession session, String text) {
        try {
            session.out.println(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String list(IMSession session, MessageList messages, String key) {
        String text = "";
        for (String m : messages)
            text += isTextOnly(session) ? "#" + key + "=" + m + "\n" : "<LI>" + Helper.htmlEncode(m) + "</LI>";
        return text;
    }

    protected boolean doErrors(IMSession session, LayoutDataSource dataSource, MessageList errors, String layoutType) {
        // True when there are no errors, meaning the save may go on; otherwise the errors are
        // printed and false is returned.
        if (errors.isEmpty())
            return true;
        // The trim drops the last newline of the text list.
        print(session, isTextOnly(session) ? "#Result=ERROR\n" + list(session, errors, "Error").trim()
                : "<DIV class=\"ValidationErrors\"><B>The record is not saved:</B><UL>" + list(session, errors, "Error") + "</UL></DIV>");
        return false;
    }

    protected void doWarnings(IMSession session, LayoutDataSource dataSource, MessageList warnings, String layoutType, String op) {
        // "Save anyway" sets cIgnoreWarns and submits op again; op is encoded because it sits in a
        // script string inside an attribute.
        print(session, isTextOnly(session) ? "#Result=WARNING\n" + list(session, warnings, "Warning").trim()
                : "<DIV class=\"ValidationWarnings\"><B>Please check:</B><UL>" + list(session, warnings, "Warning")
                        + "</UL><A href=\"javascript:setHidden(document.saveForm,'cIgnoreWarns','true');doSubmit(document.saveForm,'"
                        + Helper.htmlEncode(op, true) + "');\">Save anyway</A></DIV>");
    }

    protected void noWarnings(IMSession session, LayoutDataSource dataSource, String layoutType) {
    }

    /**
     * A row of the scheduler's log for the main record: the action (Save, or PassWarning with the
     * confirmed warnings as its info) and the record's references (SchedulerInterface.makeLogFieldsFrom...).
     */
    protected void makeLogs(IMSession session, LayoutDataSource dataSource, MessageList warnings, String layoutType, String action) {
        // The id of the main record, from the main table's id colid.
        String id = getValue(DBLayoutDataSource.getIDColid(getSource().getMainTable()));
        Properties pr = new Properties();
        pr.setProperty("0LAC", action);
        // For example, "schOrder" gives "Order"; an unknown type logs only the action and the
        // warnings.
        String type = getShortType(layoutType);
        if ("Order".equals(type))
            SchedulerInterface.makeLogFieldsFromOrder(session, id, pr);
        else if ("Patient".equals(type))
            SchedulerInterface.makeLogFieldsFromPatient(session, id, pr);
        else if ("Device".equals(type))
            SchedulerInterface.makeLogFieldsFromDevice(session, id, pr);
        else if ("Procedure".equals(type))
            SchedulerInterface.makeLogFieldsFromProcedure(session, id, pr);
        else if ("Facility".equals(type))
            SchedulerInterface.makeLogFieldsFromFacility(session, id, pr);
        else if ("Insurer".equals(type))
            SchedulerInterface.makeLogFieldsFromInsurer(session, id, pr);
        else if ("Referrer".equals(type))
            SchedulerInterface.makeLogFieldsFromReferrer(session, id, pr);
        if (!warnings.isEmpty())
            pr.setProperty("0LIN", String.join("\n", warnings));
        SchedulerInterface.logIntoTable(session, pr);
    }

    private static String getShortType(String layoutType) {
        String t = mellevex.layout.LayoutPart.getShortLayoutType(layoutType);
        // The layout type is first shortened by getShortLayoutType, so a sub-type logs as its
        // type.
        return t.startsWith("sch") ? t.substring(3) : t;
    }
}
