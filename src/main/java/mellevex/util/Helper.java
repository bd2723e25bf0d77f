package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Static helpers shared by the scripts and the pages.
 */
public class Helper
{
    private static Syslog s_logger = new Syslog("mellevex", 0, IMEnv.getEnv("LOG_FACILITY"));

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
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static String URLEncode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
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
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return attribute ? s.replace("\"", "&quot;") : s;
    }

    /**
     * True when every character of s is in spec, a list of single characters and ranges such as
     * "0..9,.-" (the range 0 to 9, then ',', '.' and '-').
     */
    public static boolean containsOnly(String s, String spec)
    {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < spec.length(); i++) {
            if (spec.startsWith("..", i + 1) && i + 3 < spec.length()) {
                for (char c = spec.charAt(i); c <= spec.charAt(i + 3); c++)
                    chars.append(c);
                i += 3;
            } else {
                chars.append(spec.charAt(i));
            }
        }
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(String.valueOf(s.charAt(i))) < 0)
                return false;
        return true;
    }

    /** value in decimal, with leading zeros up to width digits. */
    public static String getIntWithZeros(int value, int width)
    {
        String s = String.valueOf(value);
        while (s.length() < width)
            s = "0" + s;
        return s;
    }

    public static String toString(Throwable t)
    {
        return throwable2String(t);
    }

    /** The whole file in ISO-8859-1, or null when it cannot be read. */
    public static String readTextFile(String path)
    {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "ISO-8859-1");
        } catch (IOException e) {
            return null;
        }
    }
}
