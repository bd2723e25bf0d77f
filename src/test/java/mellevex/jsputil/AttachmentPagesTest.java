/*
 * Drives the order editor's attachment and print pages over HTTP for order 701. Uploads are posted
 * as multipart bodies. Links are taken from the rendered page. Server prints are checked by
 * counting job folders in the spool and reading each job's files and options. The tests cover the
 * built-in Waiver Form, a new order's upload following it to its saved id, generic and multi-page
 * uploads, and the att template's static, dynamic and automatic prints.
 */
package mellevex.jsputil;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static mellevex.TestPages.base;
import static mellevex.TestPages.get;
import static mellevex.TestPages.request;
import static mellevex.TestPages.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestPages;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attachments and printing in the order editor: the built-in layout's Waiver Form upload, and the
 * template "att" with a generic upload, a scan, static print files (consent.png and Consent Form.png are present) and
 * automatic server prints. Order 701 (accession A701) and the stub printer's spool (LP_SPOOL) in
 * TestPages.root.
 */
public class AttachmentPagesTest
{
    /**
     * Upload sources written in setUp, and the spool folder whose numbered subfolders are print
     * jobs.
     */
    static File pdf, png, empty, spool;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        // Recreates user sam, patient 701 and order 701, so each run starts without attachments
        // from the database's side.
        sql("delete from Dcaccess where ID='sam'", "insert into Dcaccess (ID, USERNAME, AGROUP, RIGHTS) values ('sam','Sam S','Scheduler','g')",
            "delete from SchedulerOrder where ORDERID=701", "delete from SchedulerPatient where PATIENTID=701",
            "insert into SchedulerPatient (PATIENTID, PATIENTNO, PATNAME) values (701,'P701','Doe^Jane')",
            "insert into SchedulerOrder (ORDERID, ACCESSIONNO, PATIENTID, NOTE) values (701,'A701',701,'fasting')");
        new File(root, "templates/schOrder").mkdirs();
        // Template att: a generic upload button, a static client-and-server print of consent.png,
        // and a server print of missing.pdf, which is absent from admin. It also has two automatic
        // server prints: the dynamic order layout, and Consent Form.png with its own lp options.
        // "&amp;" is the XML escape of "&".
        Files.write(new File(root, "templates/schOrder/att.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"schOrder\">\n"
                + "<Block id=\"att\">\n  <UploadButtonMacro scantype=\"order\" generic=\"yes\" printtype=\"client&amp;server\"/>\n"
                + "  <PrintButtonMacro printtype=\"client&amp;server\" contenttype=\"static\" filename=\"consent.png\"/>\n"
                + "  <PrintButtonMacro printtype=\"server\" contenttype=\"static\" filename=\"missing.pdf\"/>\n"
                + "  <PrintButtonMacro printtype=\"server\" contenttype=\"dynamic\" filename=\"order\" automatic=\"yes\"/>\n"
                + "  <PrintButtonMacro printtype=\"server\" contenttype=\"static\" filename=\"Consent Form.png\" automatic=\"yes\" lpparams=\"-o media=A4\"/>\n"
                + "</Block>\n").getBytes());
        new File(root, "admin").mkdir();
        pdf = new File(root, "w.pdf");
        // A minimal PDF body and a PNG signature followed by a few bytes. The PNG is copied into
        // admin under both static print names.
        Files.write(pdf.toPath(), "%PDF-1.4\r\n--\r\n%%EOF\n".getBytes());
        png = new File(root, "p.png");
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2});
        Files.copy(png.toPath(), new File(root, "admin/consent.png").toPath());
        Files.copy(png.toPath(), new File(root, "admin/Consent Form.png").toPath());
        // An empty upload, which the page must reject.
        empty = new File(root, "empty.txt");
        empty.createNewFile();
        spool = new File(root, "spool/office");
        get("/scheduler/orders.jsp?cUser=sam&cID=701");
    }

    /** Posts the fields (name, value; a value "@path" is that file) as multipart/form-data, built by MultipartRequest. */
    static String upload(String... fields) throws Exception
    {
        // Fields come in name/value pairs; a value starting with "@" is sent as that file, and any
        // other value as a string.
        MultipartRequest body = new MultipartRequest();
        for (int i = 0; i < fields.length; i += 2)
            body.addParam(fields[i], fields[i + 1].replaceFirst("^@", ""), fields[i + 1].startsWith("@") ? MultipartRequest.MP_FILE_PARAM : MultipartRequest.MP_STRING_PARAM);
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/scheduler/browseupload.jsp").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", body.getContentType());
        OutputStream out = c.getOutputStream();
        body.writeMultipartBodyTo(out);
        out.close();
        // Returns the page's reply, read as UTF-8.
        return new String(bytes(c.getInputStream()), "UTF-8");
    }

    static byte[] bytes(InputStream in) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int n; (n = in.read()) >= 0; )
            b.write(n);
        return b.toByteArray();
    }

    static byte[] getBytes(String path) throws Exception
    {
        return bytes(new URL(base + path).openStream());
    }

    static String link(String page, String path)
    {
        // Finds the first single-quoted string starting with the path. Spaces become %20 so the
        // result can be requested as a URL; no match gives null.
        Matcher m = Pattern.compile("'(" + Pattern.quote(path) + "[^']*)'").matcher(page);
        return m.find() ? m.group(1).replace(" ", "%20") : null;
    }

    static String[] spooled(int job) throws Exception
    {
        // A job's file names sorted, so tests can index them or compare them in order.
        String[] files = new File(spool, "" + job).list();
        java.util.Arrays.sort(files);
        return files;
    }

    static String options(int job) throws Exception
    {
        // The lp options recorded for the job, trimmed of the trailing newline.
        return new String(Files.readAllBytes(new File(spool, job + "/options").toPath())).trim();
    }

    static int attachments()
    {
        // Entries in order 701's attachment folder; a missing folder counts as 0.
        String[] names = new File(root, "attachments/order/701").list();
        return names == null ? 0 : names.length;
    }

    static int jobs()
    {
        // Job folders in the spool, 0 before the first print. Tests take jobs()+1 as the next
        // job's folder name.
        String[] jobs = spool.list();
        return jobs == null ? 0 : jobs.length;
    }

    static String entry(String page)
    {
        // The hidden cEntry value that identifies the editor's state across the requests of a
        // test; null if the page has none.
        Matcher m = Pattern.compile("name=\"cEntry\" value=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void theWaiverFormIsUploadedShownPrintedAndDeleted() throws Exception
    {
        assertTrue(get("/scheduler/orders.jsp?cID=701").contains("Not Uploaded"));
        // An empty file is not stored.
        assertTrue(upload("type", "order", "id", "701", "name", "Waiver Form", "cFile1", "@" + empty).contains("No file was uploaded."));
        assertEquals(0, attachments());

        // The stored name gets the uploaded file's extension.
        assertTrue(upload("type", "order", "id", "701", "name", "Waiver Form", "cFile1", "@" + pdf).contains("Uploaded Waiver Form.pdf."));
        String page = get("/scheduler/orders.jsp?cID=701");
        assertFalse(page.contains("Not Uploaded"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), getBytes(link(page, "/cases/showattachment.jsp")));
        int job = jobs() + 1;
        // The lpparams added to the print link reach the job's options as "-n 2".
        assertTrue(get(link(page, "/scheduler/printPdf.jsp") + "&lpparams=-n+2").contains("Printing on Server Done"));
        assertArrayEquals(new String[] {"Waiver Form.pdf", "options"}, spooled(job));
        assertEquals("-n 2", options(job));

        String delete = link(page, "/scheduler/delattachment.jsp");
        // A GET of the delete link only shows the confirmation form; the POST below does the
        // delete.
        assertTrue(get(delete).contains("<INPUT type=\"submit\" value=\"Delete\">"));
        assertTrue(request(delete.substring(0, delete.indexOf('?')), "type=order&id=701&name=Waiver+Form").contains("Deleted Waiver Form.pdf."));
        assertEquals(0, attachments());
        assertTrue(get("/scheduler/orders.jsp?cID=701").contains("Not Uploaded"));
        // No .par part files from the uploads remain in root.
        assertEquals(0, root.list((d, n) -> n.endsWith(".par")).length);
    }

    @Test
    public void aWaiverFormUploadedToANewOrderFollowsItToItsSavedID() throws Exception
    {
        sql("delete from SchedulerProcedure where PROCEDUREID=701", "insert into SchedulerProcedure (PROCEDUREID, PROCNAME) values (701,'T Knee')");
        // A new, unsaved order: the upload link carries a temporary id, which is read from it.
        String page = get("/scheduler/orders.jsp?cOp=New&0ZPI=701&0ZRI=701&0ZPR=yes");
        String id = link(page, "/scheduler/browseupload.jsp").replaceAll(".*&id=([^&]*)&.*", "$1");
        upload("type", "order", "id", id, "name", "Waiver Form", "cFile1", "@" + pdf);
        page = request("/scheduler/orders.jsp", "cOp=Save&cEntry=" + entry(page));
        // The first save stops on warnings, but the Waiver Form warning is gone because the upload
        // counts for the new order.
        assertTrue(page, page.contains("Please check:") && !page.contains("Waiver Form should be attached"));
        // Saving again with warnings ignored stores the order.
        request("/scheduler/orders.jsp", "cOp=Save&cIgnoreWarns=true&cEntry=" + entry(page));
        assertFalse(get("/scheduler/orders.jsp?cID=" + value("select max(ORDERID) from SchedulerOrder where PATIENTID=701")).contains("Not Uploaded"));
        // The attachment moved to the saved order, and the temporary id's folder is gone.
        assertFalse(new File(root, "attachments/order/" + id).exists());
    }

    @Test
    public void genericAttachmentsAndScansOfSeveralPages() throws Exception
    {
        // With cGeneric and no name, the uploads keep their own names, w.pdf and p.png.
        upload("type", "order", "id", "701", "name", "null", "cGeneric", "yes", "cFile1", "@" + pdf);
        upload("type", "order", "id", "701", "name", "null", "cGeneric", "yes", "cFile1", "@" + png);
        // Two files under the name Card make a folder with pages 1.png and 2.pdf.
        assertTrue(upload("type", "order", "id", "701", "cGeneric", "yes", "cName", "Card", "cFile1", "@" + png, "cFile2", "@" + pdf).contains("Uploaded Card."));
        String page = get("/scheduler/orders.jsp?cID=701&cTemplate=att");
        assertTrue(page.contains("<td>Card<BR>") && page.contains("<td>p.png<BR>") && page.contains("<td>w.pdf<BR>"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), getBytes("/cases/showattachment.jsp?cFileName=order%2F701%2Fp.png"));
        String pages = get(link(page, "/cases/showmultipleattachment.jsp"));
        // The multi-page page links each page by its path inside the Card folder.
        assertTrue(pages.contains("cFileName=order%2F701%2FCard%2F1.png\"") && pages.contains(">2.pdf</A>"));
        int job = jobs() + 1;
        assertTrue(get(link(page, "/scheduler/printServerGS.jsp")).contains("Printing on Server Done"));
        // A server print of the folder spools both pages plus the options file.
        assertArrayEquals(new String[] {"1.png", "2.pdf", "options"}, spooled(job));
        // Deletes take the attachment's path in cFileName, so the folder and both single files are
        // removed the same way.
        assertTrue(request("/scheduler/delattachment.jsp", "cFileName=order%2F701%2FCard").contains("Deleted Card."));
        assertTrue(request("/scheduler/delattachment.jsp", "cFileName=order%2F701%2Fw.pdf").contains("Deleted w.pdf."));
        assertTrue(request("/scheduler/delattachment.jsp", "cFileName=order%2F701%2Fp.png").contains("Deleted p.png."));
    }

    @Test
    public void staticAndDynamicPrintsOnTheClientAndTheServer() throws Exception
    {
        // Opening the att template runs its two automatic server prints as jobs job and job+1.
        // missing.pdf shows as Not Present.
        int job = jobs() + 1;
        String page = get("/scheduler/orders.jsp?cID=701&cTemplate=att");
        assertTrue(page.contains("Not Present") && page.contains("printStatic.jsp?cFileName=consent.png&cPrintType=client"));
        assertEquals(2, page.split("Printing on Server Done").length - 1);
        // The dynamic order print's spooled file holds the accession A701; the static print's job
        // keeps its own "-o media=A4".
        assertTrue(new String(Files.readAllBytes(new File(spool, job + "/" + spooled(job)[1]).toPath())).contains("A701"));
        assertEquals("-o media=A4", options(job + 1));
        String e = entry(page);
        page = request("/scheduler/orders.jsp", "cTemplate=att&cOp=Refresh&cEntry=" + e);
        // A refresh with the same entry marks both automatic prints as already printed and spools
        // no new job, so the job count stays at job+1.
        assertEquals(2, page.split("Already printed").length - 1);
        assertEquals(job + 1, jobs());

        // A client print of a static image embeds it as a base64 PNG data URL and calls
        // window.print().
        assertTrue(get("/scheduler/printStatic.jsp?cFileName=consent.png&cPrintType=client").contains("<IMG src=\"data:image/png;base64,iVBORw0K"));
        assertTrue(get("/scheduler/printStatic.jsp?cFileName=consent.png&cPrintType=client").contains("window.print()"));
        assertTrue(get(link(page, "/scheduler/printServer.jsp")).contains("Printing on Server Done"));
        // The static server print spools an HTML page with the image inline as job+2.
        assertTrue(new String(Files.readAllBytes(new File(spool, (job + 2) + "/" + spooled(job + 2)[1]).toPath())).contains("data:image/png"));

        // A client print of the dynamic layout, with the posted form changing one field, shows the
        // changed value in the print-friendly page.
        String print = request("/scheduler/orders.jsp", "cTemplate=att&cOp=Print&cPrintType=client&cFileName=order&cPreview=no&SchedulerOrder_z0037z0030z0031_z0030ZNO=changed&cEntry=" + e);
        assertTrue(print.contains("LayoutStylesPrintfriendly.css") && print.contains(">A701<") && print.contains(">changed<") && print.contains("window.print()"));
        // A server print with lpparams becomes job+3 and spools the layout with the changed value.
        assertTrue(request("/scheduler/orders.jsp", "cOp=Print&cPrintType=server&cFileName=order&cPreview=no&lpparams=-n+3&cEntry=" + e).contains("Printing on Server Done"));
        assertEquals("-n 3", options(job + 3));
        assertTrue(new String(Files.readAllBytes(new File(spool, (job + 3) + "/" + spooled(job + 3)[1]).toPath())).contains(">changed<"));
        // After printing, the editor still holds the changed value under the same entry.
        assertTrue("the editor keeps its entry", request("/scheduler/orders.jsp", "cOp=Refresh&cEntry=" + e).contains("value=\"changed\""));
    }
}
