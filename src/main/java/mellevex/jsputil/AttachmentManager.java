package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attachments of the scheduler records, the static print files and printing on the server.
 * An attachment is the file ATTACHMENTS_DIR/&lt;type&gt;/&lt;id&gt;/&lt;name&gt;.&lt;ext&gt;, one a name, or, when it
 * has several pages (a scan of several), the folder &lt;type&gt;/&lt;id&gt;/&lt;name&gt; of its pages
 * 1.&lt;ext&gt;, 2.&lt;ext&gt;, ...; a generic attachment is stored under its own name, extension
 * included. The static print files lie in ADMIN_FILES. A server print runs the print command
 * PRINT_COMMAND (lp) as "PRINT_COMMAND -d PRINTER [lpparams] file...".
 */
public class AttachmentManager {

    public static String getDirRoot() {
        return IMEnv.getEnv("ATTACHMENTS_DIR");
    }

    public static boolean isImage(String file) {
        String f = file.toLowerCase();
        return f.endsWith(".png") || f.endsWith(".jpg") || f.endsWith(".jpeg") || f.endsWith(".gif") || f.endsWith(".bmp");
    }

    public static boolean isPdf(String file) {
        return file.toLowerCase().endsWith(".pdf");
    }

    /** Whether the attachment of the name relative to the root has several pages (is a folder). */
    public static boolean isMultiple(String relFile) {
        File f = file(relFile);
        // A name outside the root gives null, so it is not multiple.
        return f != null && f.isDirectory();
    }

    public static boolean isMultiple(String type, String id, String name) {
        return isMultiple(getRelativeFileName(type, id, name));
    }

    public static boolean isMultipleGeneric(String type, String id, String name) {
        return isMultiple(getRelativeFileNameGeneric(type, id, name));
    }

    /** The attachment name of the record type/id: the file name.&lt;ext&gt; (or name) or the folder name; null if none. */
    public static File getFile(String type, String id, String name) {
        File dir = file(type + "/" + id);
        // An empty or null name, or a missing folder, gives null names, so the result is null.
        String[] names = dir == null || name == null || name.length() == 0 ? null : dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            int dot = names[i].lastIndexOf('.');
            File f = new File(dir, names[i]);
            // Matches the exact name, or a file whose name before its last dot is the name.
            // Folders match only exactly. E.g. "Waiver Form" finds "Waiver Form.pdf". dot > 0
            // keeps ".pdf" from matching an empty name.
            if (names[i].equals(name) || !f.isDirectory() && dot > 0 && names[i].substring(0, dot).equals(name))
                return f;
        }
        return null;
    }

    /** The name of the attachment relative to the root, e.g. "order/12/Waiver Form.pdf"; null if none. */
    public static String getRelativeFileName(String type, String id, String name) {
        File f = getFile(type, id, name);
        return f == null ? null : type + "/" + id + "/" + f.getName();
    }

    public static String getRelativeFileNameGeneric(String type, String id, String name) {
        return type + "/" + id + "/" + name;
    }

    /** The names of the attachments of the record type/id, sorted; null if it has none. */
    public static String[] getNamesGeneric(String type, String id) {
        File dir = file(type + "/" + id);
        String[] names = dir == null ? null : dir.list();
        if (names != null)
            Arrays.sort(names);
        return names;
    }

    /** The path of the static print file, or null if there is none. */
    public static String getAdminFile(String fileName) {
        File f = inside(IMEnv.getEnv("ADMIN_FILES"), fileName);
        return f != null && f.isFile() ? f.getPath() : null;
    }

    /** The file of a page's request: the attachment named by type, id and name, or by cFileName; null if none. */
    public static File getAttachment(IMSession is) {
        String type = is.request.getParameter("type");
        if (type != null)
            return getFile(type, is.request.getParameter("id"), is.request.getParameter("name"));
        File f = file(is.request.getParameter("cFileName"));
        return f != null && f.exists() ? f : null;
    }

    /** As getAttachment, else the static print file cFileName; null if none. */
    public static File getShownFile(IMSession is) {
        File f = getAttachment(is);
        String admin = f == null ? getAdminFile(is.request.getParameter("cFileName")) : null;
        return admin != null ? new File(admin) : f;
    }

    /**
     * Stores the uploaded files (paths) with their names on the client as the attachment name of
     * the record type/id, in place of what it held: one file as name.&lt;ext&gt; (name as it is
     * when it ends with that extension), several as the pages of the folder name. The name of
     * the stored file or folder, or null when there is nothing to store.
     */
    public static String store(String type, String id, String name, List<String> paths, List<String> clientNames) throws IOException {
        if (name == null || name.length() == 0 || paths.isEmpty())
            return null;
        // The extension is taken from the first client name, e.g. name "scan" and "a.PDF" give
        // "scan.PDF". Several files give the folder "scan".
        String target = paths.size() > 1 || name.endsWith(ext(clientNames.get(0))) ? name : name + ext(clientNames.get(0));
        File to = file(type + "/" + id + "/" + target);
        // The target must lie directly in the record's folder. A name holding "/" or ".." returns
        // null before anything is deleted.
        if (to == null || !to.getParentFile().equals(file(type + "/" + id)))
            return null;
        // Removes every earlier attachment of the name, whatever its extension, until none is left
        // or a delete fails.
        for (File old; (old = getFile(type, id, name)) != null && delete(old); )
            ;
        if (to.exists())
            delete(to);
        (paths.size() > 1 ? to : to.getParentFile()).mkdirs();
        for (int i = 0; i < paths.size(); i++)
            Files.move(new File(paths.get(i)).toPath(), paths.size() > 1 ? new File(to, (i + 1) + ext(clientNames.get(i))).toPath() : to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private static String ext(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension includes the dot. dot > 0, so ".profile" has none.
        return dot > 0 ? fileName.substring(dot) : "";
    }

    /** Deletes the attachment's file or folder of pages. */
    public static boolean delete(File f) {
        // Deletes one level only: the pages, then the folder. A plain file has no listing and is
        // deleted directly.
        File[] pages = f.listFiles();
        for (int i = 0; pages != null && i < pages.length; i++)
            pages[i].delete();
        return f.delete();
    }

    /** What follows "Print on" on a server print button: the printer. */
    public static String getPrinterInfoOnButton(IMSession is) {
        return " " + IMEnv.getEnv("PRINTER") + " (server)";
    }

    /**
     * Prints the file (a PDF or image, or the folder of an attachment's pages) of the attachments
     * or the static print files, with the request's lpparams. "" when printed, else the error.
     */
    public static String printPDF(String path, IMSession is) {
        File f = new File(path).getAbsoluteFile();
        // Only files under the attachments root or ADMIN_FILES are printed.
        if (!f.exists() || (inside(getDirRoot(), f.getPath()) == null && inside(IMEnv.getEnv("ADMIN_FILES"), f.getPath()) == null))
            return "Not an attachment or a static print file: " + path;
        File[] pages = f.isDirectory() ? f.listFiles() : new File[] {f};
        // Pages print in path order.
        Arrays.sort(pages);
        List<String> files = new ArrayList<String>();
        for (File page : pages)
            files.add(page.getPath());
        return print(files, is.request.getParameter("lpparams"));
    }

    /**
     * Prints the page at url, a path on this server that the user's session gets; with an entry,
     * the page gets it as the temporary entry cTmpEntry. lpparams of the url's query go to the
     * print command. "" when printed, else the error.
     */
    public static String printHTML(String url, IMSession is, DBLDSEntry entry) {
        // Only paths are accepted, so the page is always fetched from this server's host.
        if (!url.startsWith("/"))
            return "Not a page of this server: " + url;
        File page = null;
        try {
            if (entry != null)
                url += (url.indexOf('?') < 0 ? "?" : "&") + "cTmpEntry=" + DBLDSEntry.writeTmpFile(is, entry);
            HttpURLConnection c = (HttpURLConnection) new URL(is.httpx_host + url).openConnection();
            // The session cookie makes the page load as the user sees it.
            c.setRequestProperty("Cookie", "JSESSIONID=" + is.regCookie);
            page = File.createTempFile("print", ".html", new File(IMEnv.getEnv("TMP")));
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, page.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            String lpParams = null;
            // This reads the url after cTmpEntry was added. 9 is the length of "lpparams=".
            for (String param : url.substring(url.indexOf('?') + 1).split("&"))
                if (param.startsWith("lpparams="))
                    lpParams = URLDecoder.decode(param.substring(9), "UTF-8");
            return print(Arrays.asList(page.getPath()), lpParams);
        } catch (IOException e) {
            return "The page could not be printed: " + e.getMessage();
        } finally {
            // The fetched copy is deleted whether printing worked or not.
            if (page != null)
                page.delete();
        }
    }

    private static String print(List<String> files, String lpParams) {
        List<String> argv = new ArrayList<String>(Arrays.asList(IMEnv.getEnv("PRINT_COMMAND"), "-d", IMEnv.getEnv("PRINTER")));
        // Split at whitespace, each word becomes one argument of the command.
        for (String p : lpParams == null ? new String[0] : lpParams.trim().split("\\s+"))
            if (p.length() > 0)
                argv.add(p);
        argv.addAll(files);
        // A null from runCommand counts as failure.
        return Helper.runCommand(argv.toArray(new String[0])) == null ? "The print command failed." : "";
    }

    /** The file of the name relative to the root, or null when the name leaves the root. */
    private static File file(String relFile) {
        return inside(getDirRoot(), relFile);
    }

    private static File inside(String dir, String name) {
        if (name == null)
            return null;
        // An absolute name is kept as it is, so it too must fall inside dir.
        File root = new File(dir).getAbsoluteFile(), f = new File(name).isAbsolute() ? new File(name) : new File(root, name);
        // Normalized paths are compared, so ".." cannot leave dir. dir itself is rejected.
        return f.toPath().normalize().startsWith(root.toPath().normalize()) && !f.toPath().normalize().equals(root.toPath().normalize()) ? f : null;
    }
}
