/*
 * Checks AttachmentManager's storage rules under a temporary root, with ATTACHMENTS_DIR at
 * root/att and ADMIN_FILES at root/admin, which holds consent.png. Each upload is a list of
 * temporary part files made by upload, with the client's file names alongside. The tests check
 * that a stored attachment is named after the request's name plus the upload's extension, or
 * becomes a folder of numbered pages when there are several uploads. A new store replaces the
 * earlier one of that name. Generic attachments keep their names. Paths that leave the folders
 * give null.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AttachmentManager's file rules: one attachment a name (a file name.ext, or the folder name of
 * several pages), generic ones under their own names, nothing outside the two folders.
 */
public class AttachmentManagerTest
{
    /**
     * Temporary root holding the att and admin folders and the part files.
     */
    static File root;

    @BeforeClass
    public static void setUp() throws Exception
    {
        root = Files.createTempDirectory("attachments").toFile();
        // AttachmentManager takes both folders from these properties; the att folder is not
        // created here.
        System.setProperty("ATTACHMENTS_DIR", root + "/att");
        System.setProperty("ADMIN_FILES", root + "/admin");
        new File(root, "admin").mkdir();
        Files.write(new File(root, "admin/consent.png").toPath(), new byte[] {1});
    }

    /**
     * Writes each content to its own .par file in root and returns their paths in order, as store
     * expects.
     */
    static List<String> upload(String... contents) throws Exception
    {
        String[] paths = new String[contents.length];
        for (int i = 0; i < contents.length; i++) {
            File f = File.createTempFile("multi", ".par", root);
            Files.write(f.toPath(), contents[i].getBytes());
            paths[i] = f.getPath();
        }
        return Arrays.asList(paths);
    }

    @Test
    public void oneAttachmentAName() throws Exception
    {
        // The stored name takes its extension from the client's file name, so "C.PDF" gives
        // "Waiver Form.PDF".
        assertEquals("Waiver Form.PDF", AttachmentManager.store("order", "1", "Waiver Form", upload("pdf"), Arrays.asList("C.PDF")));
        assertEquals("order/1/Waiver Form.PDF", AttachmentManager.getRelativeFileName("order", "1", "Waiver Form"));
        // The name must match a stored file's name before its extension, not just its start.
        assertNull("not a prefix", AttachmentManager.getFile("order", "1", "Waiver"));
        assertNull(AttachmentManager.getFile("order", "2", "Waiver Form"));
        assertTrue(AttachmentManager.isPdf("Waiver Form.PDF") && !AttachmentManager.isImage("Waiver Form.PDF"));

        // Storing the same name again replaces the PDF, so only Waiver Form.png is left.
        AttachmentManager.store("order", "1", "Waiver Form", upload("png"), Arrays.asList("scan.png"));
        assertArrayEquals(new String[] {"Waiver Form.png"}, AttachmentManager.getNamesGeneric("order", "1"));
        assertFalse(AttachmentManager.isMultiple("order", "1", "Waiver Form"));

        // Two uploads make a folder named after the attachment. Its pages are numbered 1 and 2 and
        // keep each upload's extension.
        assertEquals("Waiver Form", AttachmentManager.store("order", "1", "Waiver Form", upload("p1", "p2"), Arrays.asList("a.png", "b.jpg")));
        assertTrue(AttachmentManager.isMultiple("order", "1", "Waiver Form"));
        assertEquals("order/1/Waiver Form", AttachmentManager.getRelativeFileName("order", "1", "Waiver Form"));
        String[] pages = new File(root, "att/order/1/Waiver Form").list();
        Arrays.sort(pages);
        assertArrayEquals(new String[] {"1.png", "2.jpg"}, pages);
        // The folder replaced the single png, so there is still one name.
        assertArrayEquals(new String[] {"Waiver Form"}, AttachmentManager.getNamesGeneric("order", "1"));

        // Deleting the folder leaves no attachment of that name.
        assertTrue(AttachmentManager.delete(AttachmentManager.getFile("order", "1", "Waiver Form")));
        assertNull(AttachmentManager.getFile("order", "1", "Waiver Form"));
    }

    @Test
    public void anAttachmentWithoutAnExtensionIsFound() throws Exception
    {
        // An upload without an extension is stored under the bare name.
        assertEquals("Waiver Form", AttachmentManager.store("order", "3", "Waiver Form", upload("x"), Arrays.asList("scan")));
        assertEquals("order/3/Waiver Form", AttachmentManager.getRelativeFileName("order", "3", "Waiver Form"));
    }

    @Test
    public void genericAttachmentsKeepTheirNames() throws Exception
    {
        // Nothing stored yet for patient 5 gives null, not an empty array.
        assertNull(AttachmentManager.getNamesGeneric("patient", "5"));
        assertEquals("report.pdf", AttachmentManager.store("patient", "5", "report.pdf", upload("r1"), Arrays.asList("report.pdf")));
        // A name without an extension gets the upload's, as for non-generic attachments.
        assertEquals("Card.png", AttachmentManager.store("patient", "5", "Card", upload("c"), Arrays.asList("x.png")));
        // Storing report.pdf again overwrites its content, which the later read shows as r2.
        assertEquals("report.pdf", AttachmentManager.store("patient", "5", "report.pdf", upload("r2"), Arrays.asList("report.pdf")));
        AttachmentManager.store("patient", "5", "Scan", upload("s1", "s2"), Arrays.asList("1.png", "2.png"));
        // Names come back sorted.
        assertArrayEquals(new String[] {"Card.png", "Scan", "report.pdf"}, AttachmentManager.getNamesGeneric("patient", "5"));
        assertEquals("patient/5/report.pdf", AttachmentManager.getRelativeFileNameGeneric("patient", "5", "report.pdf"));
        assertEquals("r2", new String(Files.readAllBytes(new File(root, "att/patient/5/report.pdf").toPath())));
        assertTrue(AttachmentManager.isMultipleGeneric("patient", "5", "Scan") && !AttachmentManager.isMultipleGeneric("patient", "5", "Card.png"));
        assertTrue(AttachmentManager.isMultiple("patient/5/Scan"));
    }

    @Test
    public void nothingOutsideTheFolders() throws Exception
    {
        // Names or ids that climb out of the attachment folder are refused with null and write
        // nothing.
        assertNull(AttachmentManager.store("order", "1", "../../x", upload("x"), Arrays.asList("x.png")));
        assertNull(AttachmentManager.store("..", "..", "x", upload("x"), Arrays.asList("x.png")));
        // An empty upload stores nothing and gives null.
        assertNull(AttachmentManager.store("order", "1", "x", Collections.<String>emptyList(), Collections.<String>emptyList()));
        assertFalse(new File(root, "x.png").exists());
        assertEquals(new File(root, "admin/consent.png").getPath(), AttachmentManager.getAdminFile("consent.png"));
        // An admin file name that climbs out and back in is refused, and one that leaves the admin
        // folder is refused too.
        assertNull(AttachmentManager.getAdminFile("../admin/missing.png"));
        assertNull(AttachmentManager.getAdminFile("../att"));
        // A file outside the attachment folder is not printed; the message starts with "Not an
        // attachment".
        assertTrue(AttachmentManager.printPDF("pom.xml", null).startsWith("Not an attachment"));
    }
}
