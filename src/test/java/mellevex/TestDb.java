package mellevex;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tests' database: dropped and set up afresh by setup.sh once per test run.
 */
public class TestDb
{
    /**
     * Set once the database is built, so the drop and setup.sh run only once per JVM however many
     * classes call setUp.
     */
    private static boolean s_ready;

    public static synchronized void setUp() throws Exception
    {
        if (s_ready)
            return;
        String db = IMEnv.getEnv("DB_NAME");
        // The database is dropped first so that setup.sh always starts from an empty database.
        run("mysql", "-h127.0.0.1", "-uroot", "-e", "DROP DATABASE IF EXISTS " + db);
        run("./setup.sh", db);
        s_ready = true;
    }

    public static void run(String... command) throws Exception
    {
        // Runs in the working directory, where ./setup.sh is looked up. Output goes to the test's
        // console.
        Process p = new ProcessBuilder(command).directory(new File(".")).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    public static void sql(String... statements) throws SQLException
    {
        Statement st = IMEnv.getDB().createStatement();
        for (String s : statements)
            st.execute(s);
        st.close();
    }

    /** The first column of the first row, or null. */
    public static String value(String query) throws SQLException
    {
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
        // With no row the result is null.
        return rs.next() ? rs.getString(1) : null;
    }

    /** Points the folders that the scripts write (study data, references, messages, queues) into root. */
    public static void useFolder(File root)
    {
        // The tests call this in @Before, so the code under test writes into the temporary folder
        // of the current test.
        System.setProperty("DATA", root + "/data");
        System.setProperty("REFERENCES", root + "/references");
        System.setProperty("MESSAGES", root + "/messages");
        System.setProperty("TASKD_QUEUE_DIR", root + "/queue");
    }
}
