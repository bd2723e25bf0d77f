/*
 * Runs the Forward command against the test database and a temporary folder, and checks what it
 * queues and which references it records. Each test builds study folders with study(), registers
 * database references through ReferenceCounter, and runs Forward with command-line options. It
 * then reads the queued net tasks with queued() and the reference files with references(). setUpDb
 * prepares the database once per class. setUp must point the data, reference and queue folders at
 * the rule's fresh root before each test, so that queued() sees only that test's tasks.
 */
package cases;

import static mellevex.TestDb.run;
import static mellevex.TestDb.sql;
import static org.junit.Assert.assertEquals;

import mellevex.TestDb;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ForwardTest
{
    /**
     * Each test gets a new, empty root, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder var = new TemporaryFolder();

    @BeforeClass
    public static void setUpDb() throws Exception
    {
        TestDb.setUp();
    }

    @Before
    public void setUp()
    {
        TestDb.useFolder(var.getRoot());
    }

    /** A study folder with a report object PbR.1 (its priority tag if given) and the images. */
    File study(String uid, String priority, String... images) throws Exception
    {
        // Study folders lie under data/<uid>, inside the DATA folder that useFolder set.
        File dir = new File(var.getRoot(), "data/" + uid);
        dir.mkdirs();
        // The dump goes to the root, outside data, so it is never taken as an object of the study.
        File dump = var.newFile();
        // The object's instance UID is the study uid plus ".9". The priority tag is written only
        // for a non-null priority, so study("7.1", null, ...) gives a report without one.
        Files.write(dump.toPath(), ("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.11.1]\n(0008,0018) UI [" + uid + ".9]\n"
                + (priority == null ? "" : "(0032,000c) CS [" + priority + "]\n")).getBytes());
        // run throws when dump2dcm exits with a non-zero status, so a failed conversion stops the
        // test here.
        run("dump2dcm", "+te", dump.getPath(), dir + "/PbR.1");
        // Image files hold a single byte, because only their names reach the queued tasks.
        for (String image : images)
            Files.write(new File(dir, image).toPath(), "x".getBytes());
        return dir;
    }

    /** "study object" of each queued net task, to the task's priority */
    Map<String, String> queued()
    {
        Map<String, String> m = new TreeMap<String, String>();
        // listFiles returns null when the queue folder was never made; the loop guard then leaves
        // the map empty, which prints as "{}".
        File[] tasks = new File(var.getRoot(), "queue/net").listFiles();
        // Group 1 is the quoted -s argument (the study) and group 2 is the quoted -o argument (the
        // object) of the task's command line.
        Pattern p = Pattern.compile("^class cases.ObjectForward .*-s \"([^\"]*)\".* -o \"([^\"]*)\"");
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            Matcher mt = p.matcher(Helper.readTextFile(tasks[i].getPath()));
            mt.find();
            // For example, the key is "7.1 img1" and the value is the first four characters of the
            // task's file name; the TreeMap sorts keys so toString is stable.
            m.put(mt.group(1) + " " + mt.group(2), tasks[i].getName().substring(0, 4));
        }
        return m;
    }

    String references(String typeAndKey)
    {
        return Helper.readTextFile(var.getRoot() + "/references/" + typeAndKey);
    }

    @Test
    public void forwardsEveryObjectOfEachStudyTheReportFirst() throws Exception
    {
        study("7.1", null, "img1", "img2");
        study("7.2", "HIGH", "img1");
        sql("insert into Dcstudy (STYIUID, PRIORITY) values ('7.1', 10)");
        ReferenceCounter.addReference("STUDYDB", "7.1", "database");
        ReferenceCounter.addReference("STUDYDB", "7.2", "database");

        // The count is taken before the run, so the assertion after it catches statements that
        // Forward leaves open. The cast requires a MySQL Connector/J connection.
        int open = ((com.mysql.jdbc.MySQLConnection) IMEnv.getDB()).getActiveStatementCount();
        assertEquals(0, new Forward().run(new String[] {"-s", "7.1 7.2", "-H", "PACS1", "-u", "admin"}, 0));
        assertEquals("no statement is left open", open, ((com.mysql.jdbc.MySQLConnection) IMEnv.getDB()).getActiveStatementCount());
        // Every object of both studies is queued, and each report's name prefix (0075) sorts ahead
        // of its images' (0076).
        assertEquals("{7.1 PbR.1=0075, 7.1 img1=0076, 7.1 img2=0076, 7.2 PbR.1=0075, 7.2 img1=0076}", queued().toString());
        assertEquals("database\n", references("STUDYDB/7.1"));
        assertEquals("database\n", references("STUDYDB/7.2"));
        assertEquals("fwd_img1_PACS1\n", references("OBJECTFILE/7.2/PbR.1"));
    }

    @Test
    public void partialForwardSendsWhatTheRuleSelectsAndRecordsTheDevice() throws Exception
    {
        File dir = study("7.3", "HIGH", "img1");
        sql("insert into Dcstudy (STYIUID, PRIORITY) values ('7.3', 20)");
        ReferenceCounter.addReference("STUDYDB", "7.3", "database");

        // With "-r report", only the report is queued. The rule name is written to
        // .info/fwdrules.PACS1, and the device to the study's ForwardDevices attribute.
        assertEquals(0, new Forward().run(new String[] {"-s", "7.3", "-H", "PACS1", "-u", "admin", "-r", "report", "-k"}, 0));
        assertEquals("{7.3 PbR.1=0194}", queued().toString());
        StoreState state = new StoreState("7.3");
        state.load();
        assertEquals("PACS1", state.getAttribute("ForwardDevices"));
        assertEquals("report\n", Helper.readTextFile(dir + "/.info/fwdrules.PACS1"));
    }

    @Test
    public void aStudyWithoutReferenceFails() throws Exception
    {
        study("7.4", null, "img1");
        // Without a STUDYDB reference, run returns 1 and queues nothing.
        assertEquals(1, new Forward().run(new String[] {"-s", "7.4", "-H", "PACS1", "-u", "admin"}, 0));
        assertEquals("{}", queued().toString());
    }
}
