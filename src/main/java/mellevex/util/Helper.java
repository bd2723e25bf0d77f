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
