/*
 * Tests the scheduler's text protocol served by interface.jsp, whose answers are lines of
 * "#Key=value" headers. It also covers the correction pages for order data from PACS, the orders
 * list page, and the calls through which PACS state changes and deletions reach orders. Setup
 * builds one facility with two devices, a procedure linked to the first device through a
 * device-procedure row, a patient and a referrer. It keeps their generated ids in static fields
 * that all tests reuse, and order adds orders on top of them. Results are checked in
 * SchedulerOrder columns, SchedulerLog rows and the message files queued for PACS under
 * queue/orders.
 */
package mellevex.scheduler;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static mellevex.TestPages.get;
import static mellevex.TestPages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestDb;
import mellevex.TestPages;
import mellevex.imtables.ConfigFileResult;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler client's protocol (interface.jsp), the correction of PACS order data, the order
 * list, and the PACS order updates.
 */
public class SchedulerInterfaceTest
{
    /**
     * Generated ids of the rows made in setUp: ct and mr are devices, proc the procedure, dp its
     * link to ct, pat the patient and ref the referrer.
     */
    static String ct, mr, proc, dp, pat, ref;

    /**
     * Returns the auto-increment id the statement generated, read with LAST_INSERT_ID, so the
     * statement must insert into a table with such a key.
     */
    static String insert(String statement) throws Exception
    {
        sql(statement);
        return value("SELECT LAST_INSERT_ID()");
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        // The two users have different rights strings. The properties-config test relies on viewer
        // lacking a right that sched has.
        sql("insert into Dcaccess (ID, AGROUP, RIGHTS) values ('sched','Scheduler','Hopdsbclxev'),('viewer','Scheduler','Hscxv')");
        String fac = insert("insert into SchedulerFacility (FACNAME) values ('T Facility')");
        // Both devices sit in the one facility. ct has modality TS and mr has TR, which the
        // loose-matching test uses to tell the rules apart.
        ct = insert("insert into SchedulerDevice (DEVNAME, AETITLE, FACILITYID, DEVMODALITY) values ('T CT','TCT1'," + fac + ",'TS')");
        mr = insert("insert into SchedulerDevice (DEVNAME, AETITLE, FACILITYID, DEVMODALITY) values ('T MR','TMR1'," + fac + ",'TR')");
        proc = insert("insert into SchedulerProcedure (PROCNAME, PROCMODALITY, CPT) values ('T Head','TS','T1')");
        // Only ct offers the procedure, so any order with a start is placed on ct.
        dp = insert("insert into SchedulerDeviceProcedure (DEVICEID, PROCEDUREID) values (" + ct + "," + proc + ")");
        pat = insert("insert into SchedulerPatient (PATIENTNO, PATNAME, BIRTHDATE, SEX) values ('P9001','Test^Anna','19700101','F')");
        ref = insert("insert into SchedulerReferrer (REFNAME) values ('Test^Ref')");
    }

    /** A new order of the test patient and procedure with a referrer, on the device's procedure when it has a start. */
    static String order(String accn, String start, String end, int state) throws Exception
    {
        // Without a start the order gets no device-procedure and no times; with one it goes on dp.
        // Every order starts at version v1, which Schedule and UnSchedule calls must quote back as
        // cVersion.
        String id = insert("insert into SchedulerOrder (ACCESSIONNO, PATIENTID, PROCEDUREID, DEVPROCID, STARTTIME, ENDTIME, STATE, VERSION) values ('"
                + accn + "'," + pat + "," + proc + "," + (start == null ? "NULL" : dp) + "," + (start == null ? "NULL" : "'" + start + "'")
                + "," + (end == null ? "NULL" : "'" + end + "'") + "," + state + ",'v1')");
        // Each order gets the shared referrer, which the correction test later expects to find
        // joined to its new order.
        sql("insert into SchedulerOrderReferrer (ORDERID, REFERRERID) values (" + id + "," + ref + ")");
        return id;
    }

    static String op(String params) throws Exception
    {
        // Every protocol call goes out as the user sched through a GET, with the operation and its
        // parameters appended after cOp=.
        return get("/scheduler/interface.jsp?cUser=sched&cOp=" + params);
    }

    static String column(String colid, String orderID) throws Exception
    {
        return value("select " + colid + " from SchedulerOrder where ORDERID=" + orderID);
    }

    /** The accession numbers of the rows of the answer's table. */
    static List<String> accessionNumbers(String answer)
    {
        String[] lines = answer.split("\n");
        List<String> columns = Arrays.asList(lines[1].substring("#Columns=".length()).split("\t"));
        List<String> accns = new ArrayList<String>();
        for (int i = 3; !lines[i].equals("#Tableend"); i++)
            accns.add(lines[i].split("\t", -1)[columns.indexOf("0ZAN")]);
        return accns;
    }

    /** The order message queued for PACS about the order. */
    static String message(String orderID) throws Exception
    {
        // listFiles gives null for a missing folder, which the loop guard turns into a null
        // result. When several files name the order, the last one listed wins, and listFiles has
        // no defined order.
        File[] files = new File(TestPages.root, "queue/orders").listFiles();
        String found = null;
        for (int i = 0; files != null && i < files.length; i++) {
            String text = new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1");
            if (text.contains("SONR=\"" + orderID + "\""))
                found = text;
        }
        return found;
    }

    static String option(String page, int index)
    {
        // Counts options from 0, so index 1 calls find twice. The result is null when the page has
        // fewer options.
        Matcher m = Pattern.compile("<option value=[^>]*>([^<]*)</option>").matcher(page);
        for (int i = 0; i <= index; i++)
            if (!m.find())
                return null;
        return m.group(1);
    }

    @Test
    public void theOrderTableHoldsTheWindowsOrdersAndTheUnscheduledOnes() throws Exception
    {
        order("OT1", "20900101_090000", "20900101_093000", -40);
        order("OT2", "20900102_100000", "20900102_103000", -40);
        order("OT3", "20900105_090000", "20900105_093000", -40);
        order("OT4", null, null, -80);
        // The window spans OT1's and OT2's days. OT3 starts after the window's end, and OT4 has no
        // time at all but is returned anyway as unscheduled.
        String answer = op("OrderTable&cTimeFrom=20900101&cTimeTo=20900103");
        assertTrue(answer, answer.startsWith("#Result=OK\n#Columns=") && answer.contains("\n#Table=\n"));
        List<String> accns = accessionNumbers(answer);
        assertTrue(accns.toString(), accns.containsAll(Arrays.asList("OT1", "OT2", "OT4")));
        assertFalse(accns.contains("OT3"));
    }

    @Test
    public void schedulingWarnsOfATakenSlotUntilTheWarningsAreIgnored() throws Exception
    {
        order("SC1", "20900201_090000", "20900201_093000", -40);
        String free = order("SC2", null, null, -80), taken = order("SC3", null, null, -80);
        // free goes into the hour after SC1's slot, so nothing overlaps and the answer is the
        // refreshed table.
        String answer = op("Schedule&cOrderID=" + free + "&cVersion=v1&cDevProc=" + dp + "&cStart=20900201_100000&cEnd=20900201_103000&cTimeFrom=20900201&cTimeTo=20900202");
        assertTrue(answer, answer.startsWith("#Result=OK\n#Columns="));
        assertEquals("-40", column("STATE", free));
        assertEquals("20900201_100000", column("STARTTIME", free));
        // The first log row of the order must be the Schedule action.
        assertEquals("Schedule", value("select LOGACTION from SchedulerLog where LOGORDERREF=" + free + " order by LOGID limit 1"));
        // an order that becomes one of PACS's goes to it in full
        String message = message(free);
        // OPERATION "1" marks the full message, which carries the patient name and the scheduled
        // start.
        assertTrue(message, message.contains("OPERATION=\"1\"") && message.contains("PANM=\"Test^Anna\"") && message.contains("SCHD=\"20900201_100000\""));

        // taken's slot, 09:15 to 09:45, overlaps SC1's 09:00 to 09:30 on the same
        // device-procedure.
        String schedule = "Schedule&cOrderID=" + taken + "&cDevProc=" + dp + "&cStart=20900201_091500&cEnd=20900201_094500&cTimeFrom=20900201&cTimeTo=20900202";
        answer = op(schedule + "&cVersion=v1");
        assertTrue(answer, answer.startsWith("#Result=WARNING\n") && answer.contains("#Warning=There is another Order scheduled on the same device at the same time.\n"));
        assertFalse(answer.contains("#Result=OK"));
        // A warning answer writes nothing, so the order stays unscheduled at -80.
        assertEquals("-80", column("STATE", taken));
        assertTrue(op(schedule + "&cVersion=v1&cIgnoreWarns=true").startsWith("#Result=OK\n"));
        assertEquals("-40", column("STATE", taken));
        // The save with ignored warnings changed the version, so quoting v1 again is rejected as
        // NOTCURRENT instead of warning.
        assertTrue(op(schedule + "&cVersion=v1").startsWith("#Result=NOTCURRENT\n"));
        // a change that can't be saved (a reason longer than its column) is no OK
        answer = op("Schedule&cOrderID=" + free + "&cVersion=" + column("VERSION", free) + "&cDevProc=" + dp + "&cStart=20900201_110000"
                + "&cEnd=20900201_113000&cIgnoreWarns=true&cReason=" + new String(new char[65]).replace('\0', 'x'));
        // The 65 characters come from 65 NUL characters replaced by 'x'. The start time must stay
        // unchanged along with the non-OK answer.
        assertFalse(answer, answer.contains("#Result=OK") || column("STARTTIME", free).equals("20900201_110000"));
    }

    @Test
    public void unschedulingKeepsTheReasonAndTellsPACS() throws Exception
    {
        String id = order("UN1", "20900301_090000", "20900301_093000", -40);
        String answer = op("UnSchedule&cOrderID=" + id + "&cVersion=v1&cReason=Patient+request&cTimeFrom=20900301&cTimeTo=20900302");
        assertTrue(answer, answer.startsWith("#Result=OK\n"));
        assertEquals("-80", column("STATE", id));
        // Unscheduling clears the device-procedure as well as setting the state to -80.
        assertEquals(null, column("DEVPROCID", id));
        assertEquals("Patient request", column("CHANGEREASON", id));
        // The reason is kept twice: on the order as CHANGEREASON and in the Unschedule log row.
        assertEquals("Patient request", value("select LOGREASON from SchedulerLog where LOGACTION='Unschedule' and LOGORDERREF=" + id));
        // an order that stops being one of PACS's gets the short message
        String message = message(id);
        // OPERATION "3" marks the short message, which carries no patient fields.
        assertTrue(message, message.contains("OPERATION=\"3\"") && !message.contains("PANM"));
        // and one without a version
        id = order("UN2", "20900301_100000", "20900301_103000", -40);
        sql("update SchedulerOrder set VERSION=NULL where ORDERID=" + id);
        // An order with no version is matched by an empty cVersion, and the unschedule is still
        // accepted.
        assertTrue(op("UnSchedule&cOrderID=" + id + "&cVersion=&cTimeFrom=20900301&cTimeTo=20900302").startsWith("#Result=OK\n"));
        assertEquals("-80", column("STATE", id));
    }

    @Test
    public void aDailyBlockCoversEachDayAndGoesWithItsGroup() throws Exception
    {
        // A daily block from 12:00 to 13:00 across three dates must yield one block row per date.
        String answer = op("CreateBlock&cDevProc=" + dp + "&cBlockMode=daily&cBlockStartTime=20900401_120000&cBlockEndTime=20900401_130000"
                + "&cBlockStartDate=20900401&cBlockEndDate=20900403&cMessage=Service&cTimeFrom=20900401&cTimeTo=20900404");
        assertTrue(answer, answer.startsWith("#Result=OK\n"));
        // The rows are read back ordered by start, one "start-end" pair per day with the same
        // times.
        assertEquals("20900401_120000-20900401_130000 20900402_120000-20900402_130000 20900403_120000-20900403_130000",
                value("select group_concat(concat(STARTTIME,'-',ENDTIME) order by STARTTIME separator ' ') from SchedulerOrder where BLOCK='yes' and STARTTIME like '2090040%'"));
        String group = value("select BLOCKGROUP from SchedulerOrder where BLOCK='yes' and STARTTIME like '20900402%'");
        // All three rows share a single BLOCKGROUP, which the delete below uses to address them
        // together.
        assertEquals("1", value("select count(distinct BLOCKGROUP) from SchedulerOrder where BLOCK='yes' and STARTTIME like '2090040%'"));

        // DeleteBlocks without groupID fails with an error answer before deleting anything.
        assertTrue(op("DeleteBlocks&deleteFrom=20900401&deleteTo=20900403").startsWith("#Result=Error\n#Error=groupID not found"));
        answer = op("DeleteBlocks&groupID=" + group + "&deleteFrom=20900401&deleteTo=20900403&timeFrom=20900401&timeTo=20900404");
        assertTrue(answer, answer.startsWith("#Result=OK\n"));
        // Deleting by group flags the three rows rather than removing them, and writes one log row
        // for each.
        assertEquals("3", value("select count(*) from SchedulerOrder where BLOCKGROUP='" + group + "' and SchedulerOrder_D='yes'"));
        assertEquals("3", value("select count(*) from SchedulerLog where LOGINFO='Block deleted by Group'"));
    }

    @Test
    public void aBlockOverAnOrderWaitsOrUnschedulesItButNeverACheckedInOne() throws Exception
    {
        // Base request for a single block on dp, so each call only adds its own times and flags.
        String block = "CreateBlock&cDevProc=" + dp + "&cBlockMode=once&cTimeFrom=20900410&cTimeTo=20900412";
        String scheduled = order("BL1", "20900410_090000", "20900410_100000", -40);
        // The block overlaps the scheduled BL1. Without cRemoveOther nothing is created and the
        // answer is OCCUPIED.
        assertTrue(op(block + "&cBlockStartTime=20900410_093000&cBlockEndTime=20900410_110000").startsWith("#Result=OCCUPIED\n"));
        assertEquals("0", value("select count(*) from SchedulerOrder where BLOCK='yes' and STARTTIME like '20900410%'"));
        // With cRemoveOther and cInternalUnSchedule the block is created and BL1 is unscheduled to
        // -80, although the answer is still OCCUPIED.
        assertTrue(op(block + "&cBlockStartTime=20900410_093000&cBlockEndTime=20900410_110000&cRemoveOther=true&cInternalUnSchedule=true")
                .startsWith("#Result=OCCUPIED\n"));
        assertEquals("1", value("select count(*) from SchedulerOrder where BLOCK='yes' and STARTTIME like '20900410%'"));
        assertEquals("-80", column("STATE", scheduled));

        String checkedIn = order("BL2", "20900411_090000", "20900411_100000", -30);
        // An overlapped order at -30 can't be removed, so the answer is HEAVILYOCCUPIED, no block
        // is made and the order keeps its state.
        assertTrue(op(block + "&cBlockStartTime=20900411_093000&cBlockEndTime=20900411_110000&cRemoveOther=true&cInternalUnSchedule=true")
                .startsWith("#Result=HEAVILYOCCUPIED\n"));
        assertEquals("0", value("select count(*) from SchedulerOrder where BLOCK='yes' and STARTTIME like '20900411%'"));
        assertEquals("-30", column("STATE", checkedIn));
    }

    @Test
    public void theClientGetsItsFormatsListsReasonsAndConfig() throws Exception
    {
        // The server time is eight digits, an underscore and six digits, on a line of its own.
        assertTrue(op("ServerTime").matches("#Servertime=\\d{8}_\\d{6}\n"));
        // A client reporting an older admin version is told which version it needs.
        assertTrue(op("ServerTime&adminVersion=19700101_000000").startsWith("#Result=ADMINVERSIONPROBLEM\n#AdminVersionNeeded="));
        String formats = op("Formats");
        assertTrue(formats, formats.startsWith("#Result=OK\n#NameListFormat=\n") && formats.contains("#DateFormat=yyyy-MM-dd\n#TimeFormat=hh:mm\n"));
        assertTrue(op("Lists").startsWith("#Lists=default\n"));
        // Reasons come tab-separated with a trailing tab after the last one.
        assertEquals("#Reasons=Patient request\tPhysician request\tDevice not available\tEmergency\tOther\t\n", op("Reasons"));
        // The named config file is returned as its lines, exactly.
        assertEquals("DAY.START=07:00\nDAY.END=19:00\nSLOT.MINUTES=15\n", op("Config&cFileName=ui.config"));
    }

    /** Config-file lists (as the reasons'): a missing file is empty, a descending list keeps the cached order, a prefix may end in Z. */
    @Test
    public void aConfigFileListWithoutItsFileIsEmptyAndADescendingOneKeepsTheCachedOrder() throws Exception
    {
        // The six-argument form names a file that does not exist, so next is false on the first
        // call.
        assertFalse(new ConfigFileResult("", "none.cfg", "", true, false, "var/none", "var/none").next());
        TableParams desc = new TableParams();
        // The d_ prefix sorts on 0ZRC descending.
        desc.setSort(new String[] {"d_0ZRC"});
        // Two fresh instances run so that the second reads what the first left cached. Both must
        // start with "Physician request", the highest reason in descending order since "Ph" sorts
        // after "Pa".
        for (int i = 0; i < 2; i++) {
            Result r = new ConfigFileResult("0ZRC", desc);
            assertTrue(r.next() && "Physician request".equals(r.getValue("0ZRC")));
        }
        // This five-argument form, with Z as its third argument, must yield no rows for the
        // reasons list.
        assertFalse(new ConfigFileResult("0ZRC", "0ZRC.lst", "Z", false, true).next());
    }

    /** A table that can't be made (an unknown field or layout type) is the error answer, not the table's. */
    @Test
    public void anOtherTableThatCantBeMadeIsAnErrorAnswer() throws Exception
    {
        // An unknown field id turns the whole answer into an error that names the field.
        assertTrue(op("OtherTable&cLayoutType=schDevice&cFields=XXXX").startsWith("#Result=ERROR\n#Error=Unknown field in context: XXXX"));
        // An unknown layout type is answered with an error that names the type.
        assertEquals("#Result=ERROR\n#Error=Unknown cLayoutType schNothing\n", op("OtherTable&cLayoutType=schNothing&cFields=0DNA"));
    }

    @Test
    public void thePropertiesConfigDropsTheMenusOfARightTheUserLacks() throws Exception
    {
        String all = op("Config&cFileName=properties.config");
        // sched gets all four menu items, numbered from Edit Order to Patient.
        assertTrue(all, all.contains("MENU.ITEMS = 4\n\nMENU.1.TEXT=Edit Order\n") && all.contains("\nMENU.4.TEXT=Patient\n"));
        String filtered = get("/scheduler/interface.jsp?cUser=viewer&cOp=Config&cFileName=properties.config");
        // viewer's copy starts with a "# " line and is renumbered to three items, so Check In
        // becomes item 1 and Patient item 3.
        assertTrue(filtered, filtered.startsWith("# ") && filtered.contains("MENU.ITEMS = 3\n\nMENU.1.TEXT=Check In\nMENU.1.URL="));
        // The Patient link keeps its $0ZPI$ placeholder for the client to fill in.
        assertTrue(filtered.contains("\nMENU.3.TEXT=Patient\nMENU.3.URL=/scheduler/patients.jsp?cID=$0ZPI$"));
        assertFalse(filtered.contains("Edit Order"));
    }

    static String pacsOrder(String params) throws Exception
    {
        String answer = op("PACSOrder&" + params);
        assertTrue(answer, answer.startsWith("#Result=OK\n#Context="));
        // The context token is what follows "#Context=", whose nine characters are skipped,
        // trimmed of the trailing newline.
        return answer.substring(answer.indexOf("#Context=") + 9).trim();
    }

    @Test
    public void pacsOrderDataLeadsThroughTheCorrectionToANewOrder() throws Exception
    {
        // The AE title matches no device, so devices are offered by modality TS, and only T CT has
        // it.
        String context = pacsOrder("ACCN=PC1&PANM=Test%5EAnna&PAID=P9001&PDOB=19700101&PHRF=Nobody%5EDr&CPT4=T1&PDSC=T+Head&PSAE=NOSUCHAE&MODY=TS&SCHD=20900501_090000&SCSD=20900501_093000&STAT=-80");
        String page = get("/scheduler/correction.jsp?cContext=" + context);
        // Each device option reads as its name, a backslash and its AE title.
        assertTrue(page, page.contains("<select name=Device><option value=" + ct + ">T CT \\ TCT1</option></select>"));
        // Each Apply posts one choice together with the context and returns the next step: device,
        // procedure, patient, then referrer.
        page = request("/scheduler/correctiondone.jsp", "cContext=" + context + "&Device=" + ct + "&DeviceSelect=Apply");
        assertTrue(page, page.contains("<select name=Procedure><option value=" + proc + ">T Head</option></select>"));
        page = request("/scheduler/correctiondone.jsp", "cContext=" + context + "&Procedure=" + proc + "&ProcedureSelect=Apply");
        assertTrue(page, page.contains("<option value=" + pat + ">Test, Anna \\ 1970-01-01 \\ P9001</option>") && page.contains("Add new patient"));
        page = request("/scheduler/correctiondone.jsp", "cContext=" + context + "&Patient=" + pat + "&PatientSelect=Apply");
        // The PACS referrer name matches no referrer, so the only option is NONE until a referrer
        // is applied.
        assertTrue(page, page.contains("<select name=Referrer><option value=\"\">NONE</option></select>"));
        page = request("/scheduler/correctiondone.jsp", "cContext=" + context + "&Referrer=" + ref + "&ReferrerSelect=Apply");
        assertTrue(page, page.contains("New&nbsp;Order") && page.contains("value=\"PC1\"") && page.contains("Test, Anna"));
        Matcher entry = Pattern.compile("name=\"cEntry\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(entry.find());
        // Only the entry id is posted with Save, so every stored value comes from the choices made
        // in the correction steps.
        request("/scheduler/orders.jsp", "cOp=Save&cIgnoreWarns=true&cEntry=" + entry.group(1));
        // The natural join on ORDERID brings in the referrer, so one row proves the patient,
        // procedure, device-procedure, start and referrer together.
        assertEquals(pat + " " + proc + " " + dp + " 20900501_090000 " + ref, value("select concat(PATIENTID,' ',PROCEDUREID,' ',DEVPROCID,' ',STARTTIME,' ',REFERRERID) "
                + "from SchedulerOrder natural join SchedulerOrderReferrer where ACCESSIONNO='PC1'"));
    }

    @Test
    public void looseMatchingTakesTheRulesInOrderAndSkipsOneWithAnEmptyValue() throws Exception
    {
        // the AE title's rule first, then the modality's, each device once
        String page = get("/scheduler/correction.jsp?cContext=" + pacsOrder("PSAE=TMR1&MODY=TS"));
        // The AE title rule gives T MR first, and the modality rule then adds T CT.
        assertEquals("T MR \\ TMR1", option(page, 0));
        assertEquals("T CT \\ TCT1", option(page, 1));
        page = get("/scheduler/correction.jsp?cContext=" + pacsOrder("PSAE=TCT1&MODY=TS"));
        assertEquals("T CT \\ TCT1", option(page, 0));
        // T CT matches both rules but is listed once, so there is no second option.
        assertEquals(null, option(page, 1));
        // name and birth date: no birth date, no match by the name alone
        page = get("/scheduler/correction.jsp?cOp=Patient&cContext=" + pacsOrder("PANM=Test%5EAnna&PAID=NOSUCHID"));
        // The name matches but there is no birth date and the patient id is unknown, so only NONE
        // is offered.
        assertTrue(page, page.contains("<select name=Patient><option value=\"\">NONE</option></select>"));
        // a procedure without its code, by its name on the chosen device
        String context = pacsOrder("PDSC=T+Head");
        // The device is applied first so that the name rule can look for the procedure on that
        // device.
        request("/scheduler/correctiondone.jsp", "cContext=" + context + "&Device=" + ct + "&DeviceSelect=Apply");
        assertEquals("T Head", option(get("/scheduler/correction.jsp?cOp=Procedure&cContext=" + context), 0));
        // a rule that the database can't run is no "NONE"
        File rules = new File(TestPages.root, "scheduler/deviceMatch.cfg");
        rules.getParentFile().mkdirs();
        // The rules file holds one line naming the 0UPI field as a device rule.
        Files.write(rules.toPath(), "0UPI\n".getBytes("ISO-8859-1"));
        page = get("/scheduler/correction.jsp?cContext=" + pacsOrder("PAID=P9001"));
        // The file is deleted before the assertion, so a failure does not leave the rule behind
        // for other tests.
        rules.delete();
        assertFalse(page, page.contains("NONE"));
    }

    @Test
    public void theCorrectionPageKeepsItsContextAsAValue() throws Exception
    {
        // The context carries a quote and angle brackets in URL-encoded form.
        String page = get("/scheduler/correction.jsp?cUser=sched&cOp=Patient&cContext=a%22%3Cb%3E");
        // The hidden input holds it HTML-escaped, while the links keep it URL-encoded, and the raw
        // tag never appears in the page.
        assertTrue(page, page.contains("name=cContext value=\"a&quot;&lt;b&gt;\">") && page.contains("cContext=a%22%3Cb%3E&"));
        assertFalse(page.contains("<b>"));
    }

    @Test
    public void theOrderListSwitchesBetweenAllScheduledAndUnscheduledOrders() throws Exception
    {
        order("OL1", "20900601_090000", "20900601_093000", -40);
        order("OL2", null, null, -80);
        // OL3 is a block row with a start, used to show that blocks are left out of every mode.
        sql("insert into SchedulerOrder (ACCESSIONNO, DEVPROCID, STARTTIME, ENDTIME, STATE, BLOCK) values ('OL3'," + dp + ",'20900601_120000','20900601_130000',-40,'yes')");
        String list = "/scheduler/orders.jsp?cUser=sched&cPageSize=1000&cOrderScheduleMode=";
        String page = get("/scheduler/orders.jsp?cUser=sched&cPageSize=1000");
        // Without a mode the list shows only unscheduled orders and offers a switch to them.
        assertTrue(page, page.contains("Show Unscheduled Orders") && page.contains("<TD>OL2</TD>") && !page.contains("<TD>OL1</TD>"));
        page = get(list + "Scheduled+Orders");
        assertTrue(page.contains("<TD>OL1</TD>") && !page.contains("<TD>OL2</TD>") && !page.contains("<TD>OL3</TD>"));
        page = get(list + "All+Orders");
        // All Orders joins both kinds but still leaves out the block.
        assertTrue(page.contains("<TD>OL1</TD>") && page.contains("<TD>OL2</TD>") && !page.contains("<TD>OL3</TD>"));
        assertTrue(get("/scheduler/orders.jsp?cOp=New").contains("New&nbsp;Order"));
    }

    @Test
    public void pacsUpdatesWaitForTheLicenceButChangeAndDeleteTheOrder() throws Exception
    {
        String id = order("PU1", "20900701_090000", "20900701_093000", -40);
        File file = new File(TestPages.root, "update.rec");
        // The update file sets status -20 for the order.
        Files.write(file.toPath(), ("SchedulerOrderNumber=\"" + id + "\"\nStatus=\"-20\"\n").getBytes("ISO-8859-1"));
        // run returns -1 and the order keeps -40, so nothing from the file was applied.
        assertEquals(-1, new UpdateScheduler().run(new String[] {"-f", file.getPath()}, 0));
        assertEquals("-40", column("STATE", id));

        // A direct state change also stores the study date and time, and the log names PACS as the
        // user.
        assertTrue(SchedulerInterface.orderChangeState(id, "-20", null, "20900701", "091500", null, null, null, null));
        assertEquals("-20 20900701 091500", value("select concat(STATE,' ',ORDERSTUDYDATE,' ',ORDERSTUDYTIME) from SchedulerOrder where ORDERID=" + id));
        assertEquals("PACS", value("select LOGUSERID from SchedulerLog where LOGACTION='PACSStateChange' and LOGORDERREF=" + id));
        // a state overridden to 5 stays
        sql("update SchedulerOrder set STATEOVERRIDE=5 where ORDERID=" + id);
        // With STATEOVERRIDE at 5, both later changes, -5 and -20, leave the state at 5.
        SchedulerInterface.orderChangeState(id, "-5", null, null, null, null, null, null, null);
        assertEquals("5", column("STATE", id));
        SchedulerInterface.orderChangeState(id, "-20", null, null, null, null, null, null, null);
        assertEquals("5", column("STATE", id));
        // Each overridden change logs one PACSStateChangeOverride row, hence 2.
        assertEquals("2", value("select count(*) from SchedulerLog where LOGACTION='PACSStateChangeOverride' and LOGORDERREF=" + id));

        // The PACS delete flags the order, and its log row is the order's latest.
        assertTrue(SchedulerInterface.orderDelete(id));
        assertEquals("yes", column("SchedulerOrder_D", id));
        assertEquals("PACSDelete", value("select LOGACTION from SchedulerLog where LOGORDERREF=" + id + " order by LOGID desc limit 1"));
    }

    @Test
    public void theScriptsClassPathRunsTheOrderUpdates() throws Exception
    {
        String id = order("PU2", null, null, -40);
        File main = new File(TestPages.root, "Update.java");
        // A one-class Java source whose main sets the order named by its first argument to state
        // -20.
        Files.write(main.toPath(), ("class Update { public static void main(String[] a) { mellevex.scheduler.SchedulerInterface"
                + ".orderChangeState(a[0], \"-20\", null, null, null, null, null, null, null); } }").getBytes("ISO-8859-1"));
        // The java launcher runs the source file directly in a separate process with the build's
        // classes and libraries, using ':' as the path separator. The database name is passed on
        // as a system property.
        TestDb.run(System.getProperty("java.home") + "/bin/java", "-DDB_NAME=" + System.getProperty("DB_NAME"), "-cp",
                "target/classes:target/lib/*", main.getPath(), id);
        // The state is read after the process ends, so the change must have been committed by the
        // other JVM.
        assertEquals("-20", column("STATE", id));
    }
}
