/*
 * Checks study queries against a DICOM node. Setup builds three studies with dcmtk tools, serves
 * them with dcmqrscp on a free port, and links stubs/qr/find.sh as the query script under the page
 * root's qr folder. nodes.cfg names that archive and a DOWN node on a port nothing listens on. One
 * test drives /cases/qr.jsp and reads patient names from the page. The other runs QRResult
 * directly on a script that records its arguments and prints a fixed answer. The archive process
 * lives for the whole class and is destroyed afterwards.
 */
package mellevex.imtables;

import static mellevex.TestDb.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestDb;
import mellevex.TestPages;
import mellevex.tables.TableParams;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The studies of a DICOM node: QRResult reading the query script's answer, and the query page
 * against dcmtk's dcmqrscp holding three studies, through the find.sh stand-in.
 */
public class QRResultTest
{
    /**
     * The dcmqrscp process started in setUp and destroyed in tearDown.
     */
    static Process archive;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        sql("insert ignore into Dcaccess (ID, AGROUP, RIGHTS) values ('qr','Radiologist','RW')");
        File dir = Files.createTempDirectory("archive").toFile(), db = new File(dir, "db");
        db.mkdir();
        // Study i gets date 2024010i, time 09300i, patient Doe^Janei and study UID 9.8.i. Studies
        // 1 and 2 are CT, study 3 is MR. Each dump is converted to a .dcm file and indexed into
        // db.
        for (int i = 1; i <= 3; i++) {
            Files.write(new File(dir, i + ".dump").toPath(), ("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [9.8." + i
                    + ".1.1]\n(0008,0020) DA [2024010" + i + "]\n(0008,0030) TM [09300" + i + "]\n(0008,0060) CS [" + (i < 3 ? "CT" : "MR")
                    + "]\n(0010,0010) PN [Doe^Jane" + i + "]\n(0010,0020) LO [P" + i + "]\n(0020,000d) UI [9.8." + i + "]\n(0020,000e) UI [9.8."
                    + i + ".1]\n").getBytes());
            TestDb.run("dump2dcm", "+te", dir + "/" + i + ".dump", dir + "/" + i + ".dcm");
            TestDb.run("dcmqridx", db.getPath(), dir + "/" + i + ".dcm");
        }
        int port = freePort();
        // Serves the indexed db as the AE ARCHIVE on the chosen port.
        Files.write(new File(dir, "qr.cfg").toPath(), ("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 4\n"
                + "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\nARCHIVE " + db + " R (10, 1024mb) ANY\n"
                + "AETable END\n").getBytes());
        archive = new ProcessBuilder("dcmqrscp", "-c", dir + "/qr.cfg", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File(dir, "dcmqrscp.log")).start();
        // Polls up to 100 times, 100 ms apart, until the port accepts a connection, so the first
        // query does not race the server's start.
        for (int i = 0; i < 100; i++)
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        File qr = new File(TestPages.root, "qr");
        qr.mkdir();
        Files.createSymbolicLink(new File(qr, "find.sh").toPath(), new File("stubs/qr/find.sh").getAbsoluteFile().toPath());
        // DOWN gets another free port with no server behind it, so queries to it find nothing.
        Files.write(new File(qr, "nodes.cfg").toPath(), ("ARCHIVE ARCHIVE 127.0.0.1 " + port + "\nDOWN DOWN 127.0.0.1 " + freePort() + "\n").getBytes());
        TestPages.get("/cases/index.jsp?cUser=qr");
    }

    static int freePort() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed and only the
        // number is kept.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @AfterClass
    public static void tearDown()
    {
        archive.destroy();
    }

    /** The patient names of the page's rows, and whether it says the result is incomplete. */
    static String studies(String params) throws Exception
    {
        // For each row containing "Doe, ", keeps the "JaneN" that follows it. The result ends with
        // "incomplete" or "none" when the page says so.
        String page = TestPages.get("/cases/qr.jsp?" + params), names = "";
        for (String row : page.split("<TR bgcolor"))
            if (row.contains("Doe, "))
                names += row.replaceAll("(?s).*Doe, (Jane\\d).*", "$1 ");
        return names + (page.contains("Incomplete") ? "incomplete" : page.contains("No rows") ? "none" : "");
    }

    @Test
    public void theQueryPageListsTheNodesStudiesWithTheWorklistsFiltersAndLimit() throws Exception
    {
        assertEquals("Jane1 Jane2 Jane3 ", studies("cHost=ARCHIVE"));
        // The CT filter drops Jane3, the MR study.
        assertEquals("Jane1 Jane2 ", studies("cHost=ARCHIVE&qf_MODA=CT"));
        assertEquals("Jane2 Jane3 ", studies("cHost=ARCHIVE&qf_DATE=(20240102-20240103)()()"));
        // A limit of 2 cuts the three studies to two, and the page marks the list incomplete.
        assertEquals("Jane1 Jane2 incomplete", studies("cHost=ARCHIVE&cLimit=2"));
        assertEquals("none", studies("cHost=DOWN"));
    }

    /** QRResult on the answer of a query script that prints a fixed one. */
    @Test
    public void theAnswerIsReadWithItsCompositeDateAndItsCancel() throws Exception
    {
        File home = Files.createTempDirectory("qrhome").toFile(), script = new File(home, "find.sh");
        // The script appends its arguments and the query file named by its fourth argument to
        // args. It then prints two responses followed by CANCELLED.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$*\" > " + home + "/args\ncat \"$4\" >> " + home + "/args\ncat <<'EOF'\n"
                + "RESPONSE: 1\n(0008,0020) DA [20240101]\n(0008,0030) TM [093001]\n(0008,0060) CS [CT]\n(0010,0010) PN [Doe^Jan ]\n"
                + "RESPONSE: 2\n(0008,0020) DA [20240102]\n(0008,0060) CS (no value available)\n(0010,0010) PN [Roe^Ann]\n"
                + "CANCELLED\nEOF\n").getBytes());
        script.setExecutable(true);
        // QRResult reads the script's location and its temporary folder from these properties; the
        // finally block clears both.
        System.setProperty("QR_HOME", home.getPath());
        System.setProperty("TMP", home.getPath());
        try {
            TableParams tp = new TableParams();
            tp.setFields(new String[] {"PANM", "DATE", "MODA"});
            // The node name and the limit of 2 reach the script as "-h NODE" and "-l 2".
            QRResult r = new QRResult(new IMFieldManager(), tp, null, "NODE", 2);
            String rows = "";
            while (r.next())
                rows += r.getValue("PANM") + "|" + r.getValue("DATE") + "|" + r.getValue("MODA") + "|" + r.getValue("RSRC") + ";";
            // DATE joins the date and time tags as "20240101_093001", or gives only the date when
            // no time came. The trailing space of "Doe^Jan " is dropped, "no value available"
            // reads as empty, and RSRC is the node followed by "@".
            assertEquals("Doe^Jan|20240101_093001|CT|NODE@;Roe^Ann|20240102||NODE@;", rows);
            // The answer's CANCELLED line leaves the result incomplete.
            assertFalse(r.isComplete());
            String args = new String(Files.readAllBytes(new File(home, "args").toPath()));
            // The query file asks at STUDY level, with empty keys for the study UID and for both
            // tags of DATE.
            assertTrue(args, args.startsWith("-h NODE -f " + home + "/qr.") && args.contains(".dmp -l 2\n(0008,0052) CS [STUDY]\n")
                    && args.contains("(0020,000D) []\n") && args.contains("(0008,0020) []\n(0008,0030) []\n"));
            // the query's own filter keeps the rows whose values pass it
            Properties filters = new Properties();
            filters.setProperty("MODA", "CT");
            tp.setFilters(filters);
            r = new QRResult(new IMFieldManager(), tp, null, "NODE", 2);
            // With MODA=CT set, only Doe^Jan's row passes; Roe^Ann has an empty modality.
            assertTrue(r.next() && "Doe^Jan".equals(r.getValue("PANM")) && !r.next());
        } finally {
            System.clearProperty("QR_HOME");
            System.clearProperty("TMP");
        }
    }
}
