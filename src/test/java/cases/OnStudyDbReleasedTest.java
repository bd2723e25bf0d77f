/*
 * Tests OnStudyDbReleased, the task that removing a study's last database reference queues. The
 * first test builds study 8.1 with three object files, each holding a "database" reference, plus a
 * second reference on the report. It also adds rows in Dcstudy, Dcobject and Dcreport for 8.1 and
 * for another study, 8.2. Removing the STUDYDB reference must queue the task's command line;
 * running that command must delete the files and rows that only the database held, and leave 8.2
 * alone. The second test checks argument and database failures and when getWatsonMessage gives a
 * message.
 */
package cases;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import mellevex.TestDb;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnStudyDbReleasedTest
{
    /**
     * These are the same arguments as the queued task's command line, with -i naming the study.
     */
    static final String[] RELEASE = {"-e", "RELEASED", "-t", "STUDYDB", "-i", "8.1"};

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

    @Test
    public void theLastStudyReferenceQueuesTheReleaseThatFreesTheFilesAndRows() throws Exception
    {
        File dir = new File(var.getRoot(), "data/8.1");
        dir.mkdirs();
        for (String name : new String[] {"img1", "img2", "PbR.1"}) {
            Files.write(new File(dir, name).toPath(), "x".getBytes());
            ReferenceCounter.addReference("OBJECTFILE", "8.1/" + name, "database");
        }
        // This second reference keeps PbR.1 on disk after the release.
        ReferenceCounter.addReference("OBJECTFILE", "8.1/PbR.1", "fwd_img1_PACS1");
        ReferenceCounter.addReference("STUDYDB", "8.1", "database");
        sql("insert into Dcstudy (STYIUID) values ('8.1')",
            "insert into Dcobject (STYIUID, SOPIUID, FNAME) values ('8.1','8.1.1','img1'),('8.1','8.1.2','img2'),"
                + "('8.1','8.1.9','PbR.1'),('8.2','8.2.1','img1')",
            "insert into Dcreport (STYIUID) values ('8.1'),('8.2')");

        // Removing the only STUDYDB reference is what queues the task; tasks[0] expects exactly
        // one task in queue/db.
        ReferenceCounter.removeReference("STUDYDB", "8.1", "database");
        File[] tasks = new File(var.getRoot(), "queue/db").listFiles();
        assertEquals("class cases.OnStudyDbReleased -e RELEASED -t STUDYDB -i \"8.1\"\n", Helper.readTextFile(tasks[0].getPath()));

        assertEquals(0, new OnStudyDbReleased().run(RELEASE, 0));
        // Only PbR.1 remains, because img1 and img2 had no reference but "database".
        assertArrayEquals(new String[] {"PbR.1"}, dir.list());
        // The report's reference file loses its database line and keeps the other reference.
        assertEquals("fwd_img1_PACS1\n", Helper.readTextFile(var.getRoot() + "/references/OBJECTFILE/8.1/PbR.1"));
        // This gives the count of Dcobject rows and of Dcreport rows for 8.1, joined as "objects
        // reports"; both must be zero.
        assertEquals("0 0", value("select concat(count(*), ' ', (select count(*) from Dcreport where STYIUID='8.1')) "
                + "from Dcobject where STYIUID='8.1'"));
        // Study 8.2 was not released, so its one object row and one report row stay.
        assertEquals("1 1", value("select concat(count(*), ' ', (select count(*) from Dcreport where STYIUID='8.2')) "
                + "from Dcobject where STYIUID='8.2'"));
    }

    @Test
    public void missingArgumentsAndDatabaseFailures() throws Exception
    {
        // Without -i, run returns -3.
        assertEquals(-3, new OnStudyDbReleased().run(new String[] {"-e", "RELEASED", "-t", "STUDYDB"}, 0));
        // Naming a table that doesn't exist makes the object-table SQL fail, so run returns 1. The
        // finally block clears the property so later runs use the real table.
        System.setProperty("OBJECTTBL", "NoSuchTable");
        try {
            assertEquals(1, new OnStudyDbReleased().run(RELEASE, 10));
        } finally {
            System.clearProperty("OBJECTTBL");
        }
        Properties props = new Properties();
        props.setProperty("study", "8.1");
        // A message is produced for the arguments 10 and 1. It is null when the second argument is
        // 3 instead, or when the third is -3 instead.
        assertNotNull(new OnStudyDbReleased().getWatsonMessage(props, 10, 1));
        assertNull(new OnStudyDbReleased().getWatsonMessage(props, 3, 1));
        assertNull(new OnStudyDbReleased().getWatsonMessage(props, 10, -3));
    }
}
