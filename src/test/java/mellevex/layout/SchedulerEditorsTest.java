/*
 * Drives the scheduler's editor pages over HTTP the way a user would. Each test fetches a page,
 * scrapes its inputs into a map with form, overrides chosen fields through submit, posts the whole
 * map back, and then checks the returned page and the database rows. name maps a column id to the
 * generated input name by decomposing each input name, so tests can address fields by column id.
 * Class setup gives one user read-write rights in the Scheduler group and opens the patients page
 * once. The tests share one database, so each picks its own patient numbers, device names or
 * accession numbers to find its rows.
 */
package mellevex.layout;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static mellevex.TestPages.get;
import static mellevex.TestPages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.TestPages;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.layout.validator.Community_schOrderValidator;
import mellevex.util.Helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler's record editors as a user works them: a form posted back with its entry, the
 * record operations, the validators' messages, the saved rows and the log.
 */
public class SchedulerEditorsTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        // The access table is emptied before the grant so that no earlier grant stays in effect
        // for these tests.
        sql("delete from Dcaccess", "insert into Dcaccess (ID, AGROUP, RIGHTS) values ('sam','Scheduler','RW')");
        get("/scheduler/patients.jsp?cUser=sam");
    }

    /** The inputs of the form saveForm, name -> value. */
    static Map<String, String> form(String page)
    {
        // LinkedHashMap keeps the page's input order, so the posted body lists the fields as the
        // page did.
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Only inputs whose name attribute comes before a double-quoted value attribute are
        // captured, and the value may be empty. A later input with the same name overwrites the
        // earlier value but keeps the first position, because re-putting a key in a LinkedHashMap
        // does not move it.
        Matcher m = Pattern.compile("<input[^>]* name=\"([^\"]+)\"[^>]* value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(page);
        while (m.find())
            form.put(m.group(1), m.group(2));
        return form;
    }

    /** The name of the form's (first) input of the colid, else the key itself. */
    static String name(Map<String, String> form, String key)
    {
        // The first input whose decoded field id equals the key wins. When several records on the
        // form hold the same column, only the first record's input is addressed.
        for (String name : form.keySet()) {
            // Names that do not decode to a field pointer come back null and are skipped, such as
            // cEntry or cOp.
            FieldInstancePointer f = DBLayoutDataSource.decomposeFormInputName(name);
            if (f != null && f.m_sfieldID.equals(key))
                return name;
        }
        // The fallback lets callers set plain parameters like cIgnoreWarns, cFIDColid or
        // refreshType through the same key/value list as fields.
        return key;
    }

    /** Posts the form to the page with the values set (by colid or input name) and the operation. */
    static String submit(String page, Map<String, String> form, String op, String... values) throws Exception
    {
        // values alternates key and value. For example, ("0UPI", "P-2") sets one field, and an odd
        // count throws at values[i + 1].
        for (int i = 0; i < values.length; i += 2)
            form.put(name(form, values[i]), values[i + 1]);
        // The operation is put last, so it replaces any cOp the scraped page carried.
        form.put("cOp", op);
        String body = "";
        for (Map.Entry<String, String> e : form.entrySet())
            body += "&" + Helper.URLEncode(e.getKey()) + "=" + Helper.URLEncode(e.getValue());
        // The body always holds at least cOp, so substring(1) only drops the leading '&' and never
        // fails.
        return request(page, body.substring(1));
    }

    @Test
    public void aPatientIsCreatedReopenedEditedAndEachSaveIsLogged() throws Exception
    {
        // A freshly fetched new-record form is posted, so the save carries that page's entry and
        // input names.
        String page = submit("/scheduler/patients.jsp", form(get("/scheduler/patients.jsp")), "Save",
                "0NAM", "Poe, Edgar", "0UPI", "P-1", "0BDT", "1960-01-19", "0SEX", "M", "0PHO", "555");
        assertTrue(page.contains("Saved."));
        String id = value("select PATIENTID from SchedulerPatient where PATIENTNO='P-1'");
        // The stored row keeps the name with '^' in place of ', ' and the birth date without its
        // dashes, while the form shows and takes the display forms.
        assertEquals("Poe^Edgar 19600119 M", value("select concat_ws(' ', PATNAME, BIRTHDATE, SEX) from SchedulerPatient where PATIENTID=" + id));
        Map<String, String> form = form(get("/scheduler/patients.jsp?cID=" + id));
        // Reopening by cID must show the display forms again, proving the stored values
        // round-trip.
        assertEquals("Poe, Edgar/1960-01-19", form.get(name(form, "0NAM")) + "/" + form.get(name(form, "0BDT")));
        // Only the address is changed. The other inputs post back the values just scraped, so the
        // earlier fields are kept.
        assertTrue(submit("/scheduler/patients.jsp", form, "Save", "0PAD", "Baltimore").contains("Saved."));
        assertEquals("Baltimore", value("select PATADDRESS from SchedulerPatient where PATIENTID=" + id));
        // The create and the edit each log one Save row for the patient, hence 2.
        assertEquals("2", value("select count(*) from SchedulerLog where LOGACTION='Save' and LOGTABLE='Patient' and LOGPATIENTREF=" + id));
    }

    /** The records that a record operation refreshes are named in the request by their encoded pointers. */
    @Test
    public void aRecordPointerOfATableWithAnUnderscoreDecodesToItself()
    {
        // Both the table name and the new-record id contain underscores. Encoding and then
        // decoding through the string constructor must still give an equal pointer.
        RecordPointer p = new RecordPointer("Site_Order", "new1_0");
        assertEquals(p, new RecordPointer(p.encode()));
    }

    /** An empty mandatory field is an error; a warning keeps the record until it is confirmed. */
    @Test
    public void errorsBlockTheSaveAndWarningsWaitForConfirmation() throws Exception
    {
        // Only the patient number is set, so the empty mandatory name stops the save with an
        // error.
        String page = submit("/scheduler/patients.jsp", form(get("/scheduler/patients.jsp")), "Save", "0UPI", "P-2");
        assertTrue(page.contains("<LI>Name is mandatory.</LI>"));
        // The returned page is scraped again so the next post continues the same entry. With the
        // name filled in, the missing phone is only a warning: the page offers "Save anyway" and
        // nothing is stored yet.
        page = submit("/scheduler/patients.jsp", form(page), "Save", "0NAM", "Roe^Ann");
        assertTrue(page.contains("<LI>Phone is mandatory.</LI>") && page.contains("Save anyway") && !page.contains("Saved."));
        assertEquals("0", value("select count(*) from SchedulerPatient where PATIENTNO='P-2'"));
        // cIgnoreWarns reaches the request through name's fallback. With it the save passes, and
        // the warning it passed over is logged as PassWarning with its text.
        assertTrue(submit("/scheduler/patients.jsp", form(page), "Save", "cIgnoreWarns", "true").contains("Saved."));
        assertEquals("Phone is mandatory.", value("select LOGINFO from SchedulerLog where LOGACTION='PassWarning' and LOGPATIENTREF="
                + value("select PATIENTID from SchedulerPatient where PATIENTNO='P-2'")));
        // A negative duration is an error of the procedures editor's own validator.
        page = submit("/scheduler/procedures.jsp", form(get("/scheduler/procedures.jsp")), "Save", "0HNA", "X", "0HTY", "CT", "0HTI", "-5");
        assertTrue(page.contains("<LI>Duration must be positive.</LI>"));
    }

    /** Procedures join a device through the popup's record add and leave it through record delete. */
    @Test
    public void aDeviceGetsAndLosesProceduresAndItsBlockingRow() throws Exception
    {
        String proc1 = procedure("MR Knee"), proc2 = procedure("MR Hip");
        String page = submit("/scheduler/devices.jsp", form(get("/scheduler/devices.jsp")), "Save", "0DNA", "MR1", "0DTY", "MR", "0DFA", "1");
        String device = value("select DEVICEID from SchedulerDevice where DEVNAME='MR1'");
        page = get("/scheduler/devices.jsp?cID=" + device);
        // The device page links a RecordAdd operation through cOperName. The same operation name
        // is reused for both adds, with cFIDColid naming the column and cID the procedure to add.
        Matcher op = Pattern.compile("cOperName=(RecordAdd_[^&]+)").matcher(page);
        assertTrue(op.find());
        page = submit("/scheduler/devices.jsp", form(page), op.group(1), "cFIDColid", "0EPI", "cID", proc1);
        page = submit("/scheduler/devices.jsp", form(page), op.group(1), "cFIDColid", "0EPI", "cID", proc2);
        assertTrue(page.contains(">MR Knee</td>") && page.contains(">MR Hip</td>"));
        // The first RecordDel operation in the refreshed page belongs to the first added
        // procedure, which is why MR Knee is the one that disappears.
        Matcher del = Pattern.compile("'(RecordDel_[^']+)'").matcher(page);
        assertTrue(del.find());
        page = submit("/scheduler/devices.jsp", form(page), del.group(1));
        // The delete only changes the entry held between requests; the later Save writes it.
        assertTrue(!page.contains(">MR Knee</td>") && submit("/scheduler/devices.jsp", form(page), "Save").contains("Saved."));
        // The rows are sorted by DPBLOCK, so the remaining procedure's 'no' row comes before the
        // 'yes' row with procedure id 1.
        assertEquals(proc2 + " no;1 yes", value("select group_concat(concat(PROCEDUREID, ' ', DPBLOCK) order by DPBLOCK separator ';') "
                + "from SchedulerDeviceProcedure where DEVICEID=" + device));
    }

    /** Record delete of the edited record itself, which has no parent record, deletes it on save. */
    @Test
    public void aDeviceDeletedByRecordDeleteIsDeletedOnSave() throws Exception
    {
        submit("/scheduler/devices.jsp", form(get("/scheduler/devices.jsp")), "Save", "0DNA", "CT9", "0DTY", "CT", "0DFA", "1");
        String device = value("select DEVICEID from SchedulerDevice where DEVNAME='CT9'");
        // The operation name is built rather than scraped: RecordDel_ plus the input name composed
        // for the device record's own pointer, with no parent record.
        String page = submit("/scheduler/devices.jsp", form(get("/scheduler/devices.jsp?cID=" + device)),
                "RecordDel_" + DBLayoutDataSource.composeFormInputName(new FieldInstancePointer("SchedulerDevice", device, "SchedulerDevice")));
        assertTrue(submit("/scheduler/devices.jsp", form(page), "Save").contains("Saved."));
        // Deletion is a flag, so the row stays with SchedulerDevice_D set to yes.
        assertEquals("yes", value("select SchedulerDevice_D from SchedulerDevice where DEVICEID=" + device));
    }

    /** Open days are the type's checkboxes: a reopened facility shows its days checked and saves the checked ones. */
    @Test
    public void aFacilitysOpenDaysAreCheckedAndSavedAsDayCodes() throws Exception
    {
        // The facility is inserted directly with day codes 1, 3 and 5, so the page must render
        // code 3 checked and code 4 unchecked.
        sql("insert into SchedulerFacility (FACNAME, FACOPENDAYS) values ('East', '135')");
        String id = value("select max(FACILITYID) from SchedulerFacility"), page = get("/scheduler/facilities.jsp?cID=" + id);
        assertTrue(page.contains("value=\"3\" CHECKED> Wed") && page.contains("value=\"4\"> Thu"));
        Map<String, String> form = form(page);
        // The day checkboxes share one input name, qi_ + the field's input name + _r, so the
        // scraped map holds at most one value for it. Posting only 4 replaces all the stored codes
        // with "4".
        assertTrue(submit("/scheduler/facilities.jsp", form, "Save", "qi_" + name(form, "0FOD") + "_r", "4").contains("Saved."));
        assertEquals("4", value("select FACOPENDAYS from SchedulerFacility where FACILITYID=" + id));
    }

    /**
     * Creates a procedure through the editor with modality MR and a fixed duration. It returns the
     * highest id with that name, which is the new one even when the name was used before.
     */
    static String procedure(String name) throws Exception
    {
        submit("/scheduler/procedures.jsp", form(get("/scheduler/procedures.jsp")), "Save", "0HNA", name, "0HTY", "MR", "0HTI", "003000");
        return value("select max(PROCEDUREID) from SchedulerProcedure where PROCNAME='" + name + "'");
    }

    /** The order validator writes the minor flag, the pregnancy delay and, for no state, unscheduled (-80) into the order it saves. */
    @Test
    public void anOrderOfAYoungPatientSavesWithTheValuesTheValidatorDerives() throws Exception
    {
        // The patient is inserted directly with a recent birth date, so the order validator finds
        // a minor.
        sql("insert into SchedulerPatient (PATNAME, BIRTHDATE, SEX, PATPHONE) values ('Kid^Kim', '20200101', 'F', '1')");
        String patient = value("select max(PATIENTID) from SchedulerPatient"), proc = procedure("MR Brain");
        // cOp=New with 0ZPI opens a new order already tied to the patient.
        String page = get("/scheduler/orders.jsp?cOp=New&0ZPI=" + patient);
        // Either name order is accepted in the patient cell.
        assertTrue(page.contains(">Kim, Kid</td>") || page.contains(">Kid, Kim</td>"));
        // An empty 0ZST gives the order no state, and warnings are ignored so that they don't hold
        // the save.
        page = submit("/scheduler/orders.jsp", form(page), "Save", "0ZAN", "ACC-7", "0ZRI", proc, "0ZST", "", "0ZPR", "yes",
                "cIgnoreWarns", "true");
        assertTrue(page.contains("Saved."));
        // All three derived values are read in one concat, so a missing one fails the comparison
        // as a whole.
        assertEquals("yes 001000 -80", value("select concat(MINOR, ' ', DELAY, ' ', STATE) from SchedulerOrder where ACCESSIONNO='ACC-7'"));
    }

    /** The site validator warns too when a checked-in order's state is cleared. */
    @Test
    public void clearingACheckedInOrdersStateWarnsOfItsUnscheduling() throws Exception
    {
        // The order row is inserted directly with state -30, which the test's name calls checked
        // in.
        sql("insert into SchedulerOrder (ACCESSIONNO, STATE) values ('ACC-8', -30)");
        final DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(null, "schOrder");
        lds.setEntry(new DBLDSEntry(lds));
        // The entry is loaded from the database without any page, and then its state is cleared in
        // memory, so validate sees a changed record that was never posted.
        lds.getEntry().initFromDB(value("select max(ORDERID) from SchedulerOrder"));
        lds.getEntry().getRootRecord().setValue("0ZST", "");
        // An anonymous subclass with an instance initializer gives direct access to the
        // validator's m_dataSource and m_warnings fields. The assertion runs inside the
        // initializer, and the warnings are its failure message.
        new Community_schOrderValidator() {{
            m_dataSource = lds;
            validate();
            assertTrue(m_warnings.toString(), m_warnings.contains("An Order with Checked In or greater Status is to be unscheduled."));
        }};
    }

    /** A changed field shows the form again with what the validator derives from it. */
    @Test
    public void aChangedBirthDateDerivesTheMinorFlag() throws Exception
    {
        Map<String, String> form = form(get("/scheduler/patients.jsp"));
        // A Refresh of type fieldChange naming the changed input re-renders the form without
        // saving, so the derived Minor value appears at once.
        String page = submit("/scheduler/patients.jsp", form, "Refresh", "0BDT", "2015-05-05", "refreshType", "fieldChange",
                "refreshingField", name(form, "0BDT"));
        assertTrue(page.contains("Minor</td>\n      <td valign=top class=\"LayoutLabel\">yes</td>"));
    }

    @Test
    public void aFormWhoseEntryIsGoneHasExpired() throws Exception
    {
        // A post naming an entry that is not held answers with the expired message, which names
        // the missing entry.
        assertTrue(request("/scheduler/orders.jsp", "cEntry=entry_gone&cOp=Save").contains("This page has been expired (entry entry_gone is missing)"));
    }
}
