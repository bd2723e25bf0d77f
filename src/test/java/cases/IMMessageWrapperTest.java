/*
 * Tests IMMessageWrapper, which keeps one properties message per status and repository in
 * messages/<stat>_<repository>. renotify runs the wrapper once to create the message. It then
 * edits the message's acknowledged.<user> and notified.<user> entries as though each user had been
 * notified some days ago and had acknowledged. A second run rewrites the message, so the tests can
 * see which acknowledgements survive.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import mellevex.TestDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IMMessageWrapperTest
{
    /**
     * Milliseconds in one day, used to turn "days ago" into a notified timestamp.
     */
    static final long DAY = 86400000L;

    @Rule
    public TemporaryFolder var = new TemporaryFolder();

    @Before
    public void setUp()
    {
        // Pointing messages/ into the fresh root means each test starts with no message.
        TestDb.useFolder(var.getRoot());
    }

    Properties message(String key) throws Exception
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(var.getRoot(), "messages/" + key));
        p.load(in);
        in.close();
        return p;
    }

    /** Runs the wrapper on a message whose users were notified the given days ago and acknowledged it. */
    Properties renotify(String repository, String stat, Object... userAndDaysAgo) throws Exception
    {
        assertEquals(0, new IMMessageWrapper().run(new String[] {repository, stat}, 0));
        // The file is named stat + "_" + repository, for example FULL_r1.
        Properties p = message(stat + "_" + repository);
        // The arguments alternate a user name with an Integer count of days or null, so their
        // number must be even.
        for (int i = 0; i < userAndDaysAgo.length; i += 2) {
            p.setProperty("acknowledged." + userAndDaysAgo[i], "yes");
            // A null count leaves notified unset, so only the acknowledgement is written.
            if (userAndDaysAgo[i + 1] != null)
                p.setProperty("notified." + userAndDaysAgo[i], "" + (System.currentTimeMillis() - (Integer) userAndDaysAgo[i + 1] * DAY));
        }
        OutputStream out = new FileOutputStream(new File(var.getRoot(), "messages/" + stat + "_" + repository));
        p.store(out, null);
        out.close();
        assertEquals(0, new IMMessageWrapper().run(new String[] {repository, stat}, 0));
        return message(stat + "_" + repository);
    }

    @Test
    public void fullStoresAFreshMessageForAdminAndSupport() throws Exception
    {
        Properties p = renotify("r1", "FULL", "alice", 0);
        assertEquals("Admin Support", p.getProperty("groups"));
        assertEquals("RepositoryHandler", p.getProperty("creator"));
        assertEquals(null, p.getProperty("acknowledged.alice"));
        // With only one argument, run does not return 0.
        assertNotEquals(0, new IMMessageWrapper().run(new String[] {"r1"}, 0));
    }

    @Test
    public void warnAndRemindClearOnlyTheAcknowledgementsOlderThanTheirWindow() throws Exception
    {
        // In the WARN window, alice (8 days) and carol (no notified time) lose their
        // acknowledgement, while bob (5 days) keeps his.
        Properties warn = renotify("r1", "WARN", "alice", 8, "bob", 5, "carol", null);
        assertEquals("[acknowledged.bob]", acknowledged(warn));
        // In the REMIND window, bob at 5 days is cleared, while dave at 3 days keeps his
        // acknowledgement.
        Properties remind = renotify("r1", "REMIND", "bob", 5, "dave", 3);
        assertEquals("[acknowledged.dave]", acknowledged(remind));
        // INCOMPLETE clears bob at 2 days and keeps dave at 0 days.
        Properties other = renotify("r1", "INCOMPLETE", "bob", 2, "dave", 0);
        assertEquals("[acknowledged.dave]", acknowledged(other));
    }

    /**
     * Returns the names of the acknowledged.* entries in sorted order, for example
     * "[acknowledged.bob]".
     */
    static String acknowledged(Properties p)
    {
        Set<String> s = new TreeSet<String>();
        for (String name : p.stringPropertyNames())
            if (name.startsWith("acknowledged."))
                s.add(name);
        return s.toString();
    }
}
