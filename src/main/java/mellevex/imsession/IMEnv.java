package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The installation's settings and its database connection. The settings come from the file
 * named by the system property "mellevex.conf" or the environment variable MELLEVEX_CONF, else
 * from mellevex.conf on the class path; a system property of the same name overrides a key.
 */
public class IMEnv
{
    /**
     * s_env is filled by the static block before GUI_CONF reads it, because static initialisers
     * run in textual order.
     */
    private static final Properties s_env = new Properties();
    private static Connection s_db;

    static {
        // The system property wins over the environment variable.
        String file = System.getProperty("mellevex.conf", System.getenv("MELLEVEX_CONF"));
        try {
            InputStream in = file != null ? new FileInputStream(file)
                    : IMEnv.class.getClassLoader().getResourceAsStream("mellevex.conf");
            s_env.load(in);
            in.close();
        } catch (Exception e) {
            // Any failure, such as a missing class-path resource giving a null stream, makes IMEnv
            // fail to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The GUI's settings file (keys RadiologistGroups, TranscriptionistGroups, ...); may be missing. */
    public static final String GUI_CONF = getEnv("CONF") + "/gui.cfg";

    public static String getEnv(String key)
    {
        // A key that is in neither the system properties nor the file gives null.
        return System.getProperty(key, s_env.getProperty(key));
    }

    /** The configuration of the network of nodes (the stand-in of a single node). */
    public static DotcomConfig getDotcomConfig()
    {
        return new DotcomConfig();
    }

    /**
     * The shared connection of this process, opened on first use and again once it is closed.
     */
    public static synchronized Connection getDB() throws SQLException
    {
        // Synchronized so that concurrent callers share one connection; the URL is DB_URL followed
        // directly by DB_NAME.
        if (s_db == null || s_db.isClosed())
            s_db = DriverManager.getConnection(getEnv("DB_URL") + getEnv("DB_NAME"),
                    getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        return s_db;
    }

    /**
     * The settings file at primaryPath, or at fallbackPath when there is none; empty when neither
     * exists.
     */
    public static IMProperties getConfigProperties(String primaryPath, String fallbackPath)
    {
        IMProperties p = new IMProperties();
        // A directory at primaryPath counts as missing, so fallbackPath is read instead.
        p.recRead(new java.io.File(primaryPath).isFile() ? primaryPath : fallbackPath);
        return p;
    }

    public static void debugLog(String msg)
    {
        Helper.DEBUG("IMEnv", msg);
    }
}
