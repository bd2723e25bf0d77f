package mellevex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/**
 * The pages, served by Jetty as the README starts it, once per test run, on the test database; the
 * users' lists and the layouts (copies of the shipped ones), contexts, study data, settings folders,
 * queues, attachments, static print files, the stub printer's spool (LP_SPOOL) and the query script's
 * folder (QR_HOME) lie in root.
 */
public class TestPages
{
    public static File root;
    public static String base;

    public static synchronized void setUp() throws Exception
    {
        // A non-null base means Jetty is already running for this JVM.
        if (base != null)
            return;
        TestDb.setUp();
        root = Files.createTempDirectory("pages").toFile();
        TestDb.run("cp", "-r", "src/main/users", root + "/users");
        TestDb.run("cp", "-r", "src/main/templates", root + "/templates");
        new File(root, "conf").mkdir();
        // Port 0 makes the system pick a free port. The socket is closed so that Jetty can bind
        // that port.
        ServerSocket s = new ServerSocket(0);
        base = "http://127.0.0.1:" + s.getLocalPort();
        s.close();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/jetty/*:target/classes:target/lib/*", "-DDB_NAME=" + System.getProperty("DB_NAME"), "-DUSERS_DATA=" + root + "/users",
                "-DTMP=" + root, "-DDATA=" + root + "/data", "-DCONF=" + root + "/conf", "-DLAYOUT_TEMPLATE=" + root + "/templates",
                "-DATTACHMENTS_DIR=" + root + "/attachments", "-DADMIN_FILES=" + root + "/admin",
                "-DTASKD_QUEUE_DIR=" + root + "/queue", "-DSCHEDULER_CONFIG=" + root + "/scheduler", "-DQR_HOME=" + root + "/qr",
                "org.eclipse.jetty.runner.Runner", "--port", base.substring(base.lastIndexOf(':') + 1), "src/main/webapp");
        // LP_SPOOL goes in as an environment variable, not as a -D property like the others.
        pb.environment().put("LP_SPOOL", root + "/spool");
        final Process jetty = pb.redirectErrorStream(true).redirectOutput(new File(root, "jetty.log")).start();
        // Stops Jetty when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(jetty::destroy));
        // The default cookie manager keeps the session cookie across requests, so later pages run
        // in the same session.
        CookieHandler.setDefault(new CookieManager());
        // Polls for up to 600 × 100 ms = 60 s. request() gives "" until Jetty serves the page.
        // After 60 s the loop ends without failing.
        for (int i = 0; i < 600 && !get("/cases/im.js").contains("getImage"); i++)
            Thread.sleep(100);
    }

    public static String get(String path) throws Exception
    {
        return request(path, null);
    }

    /** The page at path, by GET, or by POST of the form; "" when it can't be had. */
    public static String request(String path, String form) throws Exception
    {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            if (form != null) {
                // With output enabled, HttpURLConnection sends the request as a POST.
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0; )
                page.write(n);
            return page.toString("UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
