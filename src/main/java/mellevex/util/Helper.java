package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Static helpers shared by the scripts and the pages.
 */
public class Helper
{
    /**
     * Created at class load, so LOG_FACILITY is read once per process.
     */
    private static Syslog s_logger = new Syslog("mellevex", 0, IMEnv.getEnv("LOG_FACILITY"));
    private static long s_counter;

    public static void DEBUG(String tag, String msg)
    {
        s_logger.syslog(Syslog.LOG_DEBUG, tag + ": " + msg);
    }

    public static void ERRORLOG(String tag, String msg)
    {
        s_logger.syslog(Syslog.LOG_ERR, tag + ": " + msg);
    }

    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Escapes a value for a single-quoted MySQL literal. */
    public static String sqlEncode(String s)
    {
        // Backslashes are doubled first. Doubling them after the quote is escaped would also
        // double the quote's new escape.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static String URLEncode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to)
    {
        return s.replace(from, to);
    }

    /** s for an HTML text; null gives "". */
    public static String htmlEncode(String s)
    {
        return htmlEncode(s, false);
    }

    /** s for an HTML text, with the double quote encoded too when it goes into an attribute. */
    public static String htmlEncode(String s, boolean attribute)
    {
        if (s == null)
            return "";
        // & goes first so that the entities written next are not encoded again.
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Single quotes are left as they are, so the result fits double-quoted attributes only.
        return attribute ? s.replace("\"", "&quot;") : s;
    }

    /** s for an HTML text (attribute as above); with br, its line ends become <br>. */
    public static String htmlEncode(String s, boolean attribute, boolean br)
    {
        s = htmlEncode(s, attribute);
        // CRLF becomes LF first, so each line end gives exactly one <br>.
        return br ? s.replace("\r\n", "\n").replace("\n", "<br>\n") : s;
    }

    /** The text of an HTML text (the entities that htmlEncode writes). */
    public static String htmlDecode(String s)
    {
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The elements as "[a, b, c]". */
    public static String array2String(Object[] a)
    {
        return java.util.Arrays.toString(a);
    }

    /** The date as "yyyyMMdd". */
    public static String longToDate(long millis)
    {
        // A new SimpleDateFormat per call because it is not thread-safe; the JVM's default time
        // zone applies.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }

    /** The time of day as "HHmmss". */
    public static String longToTime(long millis)
    {
        return new SimpleDateFormat("HHmmss").format(new Date(millis));
    }

    /**
     * True when every character of s is in spec, a list of single characters and ranges such as
     * "0..9,.-" (the range 0 to 9, then ',', '.' and '-').
     */
    public static boolean containsOnly(String s, String spec)
    {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < spec.length(); i++) {
            // A range needs both dots and an end character (i to i+3). So a trailing "a.." is
            // taken as the single characters 'a', '.' and '.'.
            if (spec.startsWith("..", i + 1) && i + 3 < spec.length()) {
                for (char c = spec.charAt(i); c <= spec.charAt(i + 3); c++)
                    chars.append(c);
                i += 3;
            } else {
                chars.append(spec.charAt(i));
            }
        }
        // An empty s gives true.
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(String.valueOf(s.charAt(i))) < 0)
                return false;
        return true;
    }

    /** value in decimal, with leading zeros up to width digits. */
    public static String getIntWithZeros(int value, int width)
    {
        String s = String.valueOf(value);
        // (42, 5) gives "00042"; a value with more digits than width is not cut.
        while (s.length() < width)
            s = "0" + s;
        return s;
    }

    public static String toString(Throwable t)
    {
        return throwable2String(t);
    }

    public static String toString(Object o)
    {
        return String.valueOf(o);
    }

    /** Logs where it is called from. */
    public static void debugTrace()
    {
        DEBUG("trace", throwable2String(new Throwable()));
    }

    /** The strings sorted, with case ignored. */
    public static String[] sortCaseInSensitive(String[] s)
    {
        // A copy is sorted, so the caller's array keeps its order.
        String[] sorted = s.clone();
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /** The whole file in ISO-8859-1, or null when it cannot be read. */
    public static String readTextFile(String path)
    {
        try {
            // ISO-8859-1 maps each byte to one char, so binary files such as the DICOM objects
            // come back byte for byte.
            return new String(Files.readAllBytes(Paths.get(path)), "ISO-8859-1");
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text to the file in ISO-8859-1; null removes the file. A failure is only logged. */
    public static void writeTextFile(String path, String text)
    {
        try {
            if (text == null)
                Files.deleteIfExists(Paths.get(path));
            else
                Files.write(Paths.get(path), text.getBytes("ISO-8859-1"));
        } catch (IOException e) {
            DEBUG("Helper.writeTextFile", path + ": " + e);
        }
    }

    /** The time as "yyyyMMddHHmmss". */
    public static String longToDateTime(long millis)
    {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    /** The title bar of a box, a table cell. */
    public static String header3D(String title)
    {
        return "<TD bgcolor=\"#C8D0DC\" CLASS=deftd><B>" + title + "</B></TD>";
    }

    /** A new number on each call within the process. */
    public static synchronized long getCounter()
    {
        // Synchronized so that concurrent callers never share a number. Numbering starts at 1
        // again in each process.
        return ++s_counter;
    }

    /**
     * Runs a program and returns what it wrote to its standard output, or null when it can't be
     * run or ends with a non-zero code.
     */
    public static String runCommand(String[] argv)
    {
        return runCommand(argv, null);
    }

    /** runCommand(argv) with env ("NAME=value" each) as the program's whole environment, unless null. */
    public static String runCommand(String[] argv, String[] env)
    {
        try {
            // stderr goes to this process's own, so only stdout is collected, and stderr output
            // can't fill a pipe and stall the program.
            ProcessBuilder pb = new ProcessBuilder(argv).redirectError(ProcessBuilder.Redirect.INHERIT);
            if (env != null) {
                // The inherited environment is cleared, so the program sees only env. Each entry
                // must contain '='; it is split at the first one.
                pb.environment().clear();
                for (String e : env)
                    pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
            }
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            // The output is read to its end before waitFor. Waiting first could block once the
            // program fills the pipe.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return p.waitFor() == 0 ? out.toString("ISO-8859-1") : null;
        } catch (IOException | InterruptedException e) {
            ERRORLOG("runCommand", argv[0] + ": " + e);
            return null;
        }
    }

    /**
     * The value of the colid's DICOM tag in the first object file of the study (in the order of
     * the SOP instance UIDs) that holds it; the values of a colid of several tags ("t1_t2") are
     * joined by '_'. "" when no file holds one.
     */
    public static String readValueFromDicom(String studyUID, String colid) throws SQLException
    {
        // tags look like "0010,0020_0010,0010": group and element in hex, several tags joined by
        // '_'.
        String tags = IMBaseFieldManager.DEFAULTFIELDMANAGER.getDicomTag(colid);
        if (tags == null || tags.isEmpty())
            return "";
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID) + "/";
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? order by SOPIUID")) {
            st.setString(1, studyUID);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String raw = readTextFile(dir + rs.getString("FNAME"));
                // A file that can't be read is skipped, not treated as a failure.
                if (raw == null)
                    continue;
                DicomItem dataset = DicomFile.createDicomFile(new DicomParser(raw)).getDicomParser().getDataset();
                String value = "";
                boolean found = false;
                for (String tag : tags.split("_")) {
                    String[] ge = tag.split(",");
                    // A tag not of the form "group,element" counts as absent.
                    String v = ge.length != 2 ? null
                        : dataset.getElementValue(Integer.parseInt(ge[0], 16), Integer.parseInt(ge[1], 16));
                    found |= v != null;
                    // Every tag keeps its slot. With two tags and only the second present (X),
                    // "__X" becomes "_X".
                    value += "_" + (v == null ? "" : v);
                }
                // A file counts as soon as any one of its tags has a value.
                if (found)
                    return value.substring(1);
            }
        }
        return "";
    }

    /**
     * Queues a task for the task daemon: one file in the folder of the queue under TASKD_QUEUE_DIR,
     * named "priority.time.number.task" so that the names sort in the order the tasks are to run
     * (a lower priority first), whose one line is "type command", e.g. "class cases.Forward -s ...";
     * it is written under a hidden name first, then renamed.
     */
    public static void startTask(String command, String priority, String type, String queue)
    {
        try {
            File dir = new File(IMEnv.getEnv("TASKD_QUEUE_DIR"), queue);
            dir.mkdirs();
            // Names sort as text, so priorities need one width, like "0100". createTempFile puts a
            // unique number between prefix and suffix, which keeps tasks of the same millisecond
            // apart.
            File tmp = File.createTempFile("." + priority + "." + System.currentTimeMillis() + ".", ".task", dir);
            Files.write(tmp.toPath(), (type + " " + command + "\n").getBytes("ISO-8859-1"));
            // Only the rename gives the file its visible name, after the whole line is written.
            if (!tmp.renameTo(new File(dir, tmp.getName().substring(1))))
                throw new IOException("can't rename " + tmp);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The properties as "{key=value, ...}", sorted by key. */
    public static String props2String(Properties p)
    {
        // TreeMap orders by key; keys that aren't mutually comparable throw ClassCastException.
        return new TreeMap<Object, Object>(p).toString();
    }
}
