/*
 * Checks the study edit page, the getpbs viewer launch reply and the CD image listing, all fetched
 * as page text with get and matched against expected fragments. setUp builds one shared fixture
 * before any test runs: access rows, four study rows, object rows, DICOM files for E.1 and E.3
 * built through dump2dcm, state files for E.2 and E.4, and a PHRF list under conf. The edit tests
 * read the form's fields back through values. The getpbs test first reads the IMcontext from a
 * worklist page, then follows prev/next from it.
 */
package mellevex.jsputil;

import static mellevex.TestDb.sql;
import static mellevex.TestPages.base;
import static mellevex.TestPages.get;
import static mellevex.TestPages.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestDb;
import mellevex.TestPages;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The study edit page, the viewer launch reply and the CD image listing. E.1 and E.3 have a DICOM
 * object (E.1's with a report sequence), E.2 and E.4 may not be edited, E.4's status hides it from
 * prev/next.
 */
public class StudyPagesTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        // The deletes empty each table first, so the worklist order and the prev/next neighbours
        // depend only on the rows inserted here.
        TestPages.setUp();
        // Sorted by PANM the studies run Doe^Jane (E.2), Doe^John (E.1), Moe^Max (E.4), Roe^Ann
        // (E.3). E.4's STATUS of -1 drops it, so E.1's neighbours are E.2 before and E.3 after.
        // E.2's MAINST of -1 and PSTYIUID of E.9 make it the prior-study case; no row for E.9
        // exists.
        sql("delete from Dcstudy", "delete from Dcobject", "delete from Dcaccess",
            "insert into Dcaccess (ID, USERNAME, AGROUP, RIGHTS) values ('anna','Anna A','Radiologist','RW'),"
                + "('rita','Rita R','Radiologist','R'),('tina','Tina T','Transcriptionist','T')",
            "insert into Dcstudy (STYIUID, PNAME, PID, MODALITY, STYDESCR, THEDATE, THETIME, STATUS, MAINST, PSTYIUID, CHANGED) values "
                + "('E.1','Doe^John','P1','CT','Chest','20240105','083000',0,0,'','yes'),('E.2','Doe^Jane','P2','MR','Head','20240106','090000',0,-1,'E.9','no'),"
                + "('E.3','Roe^Ann','P3','US','Liver','20240107','100000',0,0,'','no'),('E.4','Moe^Max','P4','CR','Hand','20240108','110000',-1,0,'','no')",
            "insert into Dcobject (STYIUID, SOPIUID, FNAME, IROWS, ICOLUMNS) values ('E.1','E.1.1','img1',512,512),('E.3','E.3.1','img1',0,0)");
        // The private (f215) sequence holds one item with a UT report text, which gives E.1 its
        // report. The patient name in the file differs from the row's, so the page can be seen to
        // read both sources.
        dicom("E.1", "(0010,0010) PN [File^Name]\n(0008,0023) DA [20240105]\n(0008,0033) TM [083000]\n(f215,0010) LO [PRIV]\n"
                + "(f215,1031) SQ (Sequence with explicit length #=1)\n(fffe,e000) na (Item with explicit length #=1)\n(0040,a160) UT [report]\n"
                + "(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e0dd) na (SequenceDelimitationItem)\n");
        // E.3's file has a name only, without report or content date and time.
        dicom("E.3", "(0010,0010) PN [Roe^Ann]\n");
        // E.2 is marked both not editable and retrieved; E.4 is only marked not editable, so the
        // two get different messages.
        state("E.2", "DontEdit=yes\nRetrieved=yes\n");
        state("E.4", "DontEdit=yes\n");
        // Writes a two-entry list for the PHRF field.
        Files.write(new File(root, "conf/PHRF.lst").toPath(), "Dr^A\nDr^B\n".getBytes());
    }

    /**
     * The dump always starts with a SOP Instance UID of the study id plus ".1", matching the
     * SOPIUID in Dcobject. The output is data/<study>/img1, the FNAME of that row. The dump text
     * file at root/dump is overwritten on each call.
     */
    static void dicom(String study, String dump) throws Exception
    {
        new File(root, "data/" + study).mkdirs();
        File f = new File(root, "dump");
        Files.write(f.toPath(), ("(0008,0018) UI [" + study + ".1]\n" + dump).getBytes());
        TestDb.run("dump2dcm", "+te", f.getPath(), root + "/data/" + study + "/img1");
    }

    /**
     * Writes the study's .info/state file as key=value lines, creating the directory first.
     */
    static void state(String study, String text) throws Exception
    {
        new File(root, "data/" + study + "/.info").mkdirs();
        Files.write(new File(root, "data/" + study + "/.info/state").toPath(), text.getBytes());
    }

    /** The values of the edit form's fields, "colid=value;...". */
    static String values(String page)
    {
        // The pattern needs name before value in the same tag, so a field written the other way
        // round is not collected. For name="qe_PAID" value="P1" the result gains "PAID=P1;"; with
        // no fields it stays empty.
        String values = "";
        Matcher m = Pattern.compile("name=\"qe_(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find())
            values += m.group(1) + "=" + m.group(2) + ";";
        return values;
    }

    @Test
    public void theEditFormShowsTheRowTheDicomFileTheSelectButtonsAndTheReport() throws Exception
    {
        String page = get("/cases/edit.jsp?cUser=anna&cGr=E.1");
        // DATE joins THEDATE and THETIME with an underscore, and RPDT does the same with the
        // file's content date and time.
        assertEquals("PANM=Doe^John;PAID=P1;PSEX=;PDOB=;DATE=20240105_083000;MODA=CT;ACCN=;PHRF=;PHRD=;PHPR=;DSCR=Chest;RPDT=20240105_083000;",
                values(page));
        assertTrue(page.contains("cField=PANM&") && page.contains("cField=PAID&") && page.contains("cField=PHRD&"));
        assertFalse(page.contains("cField=PHRF&") || page.contains("cField=MODA&"));
        assertTrue(page.contains("groupselect.jsp?cFormName=editForm&cFields=PANM_PAID_PSEX_PDOB_DATE_MODA_ACCN_PHRF_PHRD_PHPR_DSCR_RPDT'"));
        assertTrue(page.contains("Report: yes") && page.contains("<BR>0010,0010 File^Name\n") && page.contains("<BR>HasReport true\n"));
        // E.3's file has no content date or time, so RPDT is only the underscore.
        page = get("/cases/edit.jsp?cGr=E.3");
        assertTrue(page.contains("name=\"qe_RPDT\" value=\"_\"") && page.contains("Report: no") && page.contains("<BR>HasReport false\n"));
    }

    @Test
    public void studiesThatMayNotBeEditedOrDoNotExistGetAMessage() throws Exception
    {
        String page = get("/cases/edit.jsp?cUser=anna&cGr=E.2");
        assertTrue(page.contains("<B>Edit Error (Prior study)</B>") && page.contains("Can't edit study of Doe^Jane.")
                && page.contains("The study is retrieved from the Archive.") && page.contains("<A href=\"/cases/index.jsp\">Back</A>"));
        // E.4 has no Retrieved entry, so only the server message is expected.
        assertTrue(get("/cases/edit.jsp?cGr=E.4").contains("Editing this study is disabled on this server."));
        page = get("/cases/edit.jsp?cGr=E.9");
        // E.9 exists only as E.2's PSTYIUID; a missing study must show no form at all.
        assertTrue(page.contains("<B>Edit Error (No study)</B>") && page.contains("There is no study E.9.") && !page.contains("FORM"));
    }

    /** An empty study id is no study, and a list that doesn't exist is no list. */
    @Test
    public void anEmptyStudyIdAndAMissingListGetTheirMessages() throws Exception
    {
        String page = get("/cases/edit.jsp?cUser=anna&cGr=");
        assertTrue(page.contains("<B>Edit Error (No study)</B>") && !page.contains("FORM"));
        page = get("/cases/index.jsp?cList_0=anna%2Fnosuch");
        assertTrue(page.contains("no list ") && page.contains("<A href=\"/cases/lists.jsp?cListType=0\">Lists</A>") && !page.contains("Rows"));
    }

    @Test
    public void getpbsRepliesWithTheStudyItsUrlsAndItsNeighboursInTheWorklist() throws Exception
    {
        // cPageSize=1 still yields the context that getpbs uses to find neighbours outside the
        // shown page.
        Matcher m = Pattern.compile("IMcontext = \"([^\"]*)\"").matcher(get("/cases/index.jsp?cUser=anna&cSort=a_PANM&cPageSize=1"));
        assertTrue(m.find());
        // The t parameter is the img1 file's modification time, and nImgs=1 matches E.1's single
        // object row.
        String ctx = m.group(1), packed = base + "/cases/herpa.jsp?f=E.1&nImgs=1&t=" + new File(root, "data/E.1/img1").lastModified();
        String people = "# Radiologists: Anna A|Rita R\n# Transcriptionists: Tina T\n";
        // Changed is true from CHANGED='yes'. The people lines follow Dcaccess groups: both
        // radiologists, then the transcriptionist.
        assertEquals("# Modality: CT\n# Packed: " + packed + "\n# StudyURL: " + packed + "\n# Changed: true\n# PackedNo: 1\n" + people
                + "# NextURL: /cases/getpbs.jsp?cGr=E.3&cContext=" + ctx + "&cPrevNext=true&cClone=false\n"
                + "# PrevURL: /cases/getpbs.jsp?cGr=E.2&cContext=" + ctx + "&cPrevNext=true&cClone=false\n",
                get("/cases/getpbs.jsp?cGr=E.1&cContext=" + ctx));
        String reply = get("/cases/getpbs.jsp?cGr=E.1&cTranscribe=true&cContext=" + ctx);
        assertTrue(reply.contains("# PatientsName: Doe^John\n# StudyDate: 20240105\n# StudyTime: 083000\n# PatientID: P1\n")
                && reply.contains("# Packed: " + packed + "\n# TranscribeURL: " + packed + "&cTranscribe=true\n"));
        assertTrue(get("/cases/getpbs.jsp?cGr=E.1&cEditReport=true").contains("# EditReportURL: " + packed + "&cEditReport=true\n"));
        // For E.2 the proposed UID is its PSTYIUID; E.2 has no image file and t is 0. Being first
        // in the order it has a next URL and no previous one.
        reply = get("/cases/getpbs.jsp?cExpMain=E.2&cDictate=true&cContext=" + ctx);
        assertTrue(reply.contains("# Modality: MR\n# PatientsName: Doe^Jane\n# StudyDate: 20240106\n# ProposedStudyIUID: E.9\n# Dictate: ")
                && reply.contains("&t=0\n# DictationURL: ") && reply.endsWith(people + "# NextURL: /cases/getpbs.jsp?cExpMain=E.1&cContext="
                + ctx + "&cPrevNext=true&cClone=false\n"));
    }

    /** The CD listing shows the young images; an old one goes to cleanup.sh, which removes it. */
    @Test
    public void theCdListingShowsYoungImagesAndCleansUpOldOnes() throws Exception
    {
        File dir = new File(IMEnv.getEnv("CD_IMAGES"));
        dir.mkdirs();
        File young = new File(dir, "cdimg901.iso"), old = new File(dir, "cdimg902.iso"), other = new File(dir, "cdlog903.txt");
        // 25 hours, so these files are more than a day old.
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        for (File f : new File[] {young, old, other})
            f.createNewFile();
        // Both old and other are a day old, but only old has the cdimg name, and only it is
        // expected to be removed.
        old.setLastModified(dayAgo);
        other.setLastModified(dayAgo);
        try {
            String page = get("/cases/cdimages.jsp?cUser=anna");
            assertTrue(page.contains("\ncdimg901.iso<BR>\n") && !page.contains("902") && !page.contains("903"));
            assertFalse(old.exists());
            assertTrue(young.exists() && other.exists());
        } finally {
            young.delete();
            other.delete();
        }
    }
}
