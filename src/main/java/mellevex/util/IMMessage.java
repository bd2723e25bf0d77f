package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A message shown in the application to the users of some groups until each acknowledges it.
 * A message is a properties file named by its key in the folder MESSAGES: creator, content (the
 * HTML lines), groups (space-separated), and per user notified.USER (when the user was last
 * shown the message, in ms) and acknowledged.USER=yes.
 */
public class IMMessage
{
    /** The lengths of the time units in minutes: minute, hour, day, week. */
    public static final long[] TIMEUNITMULTIPLIERS = { 1, 60, 1440, 10080 };

    Properties m_props = new Properties();
    String m_key;

    static File file(String key)
    {
        return new File(IMEnv.getEnv("MESSAGES"), key);
    }

    public static void delete(String key)
    {
        // A message that doesn't exist, or can't be deleted, goes unreported.
        file(key).delete();
    }

    public static boolean exists(String key)
    {
        return file(key).exists();
    }

    /**
     * An empty message; it has no key until save(key).
     */
    public IMMessage()
    {
    }

    /** The message stored under the key. */
    public IMMessage(String key)
    {
        m_key = key;
        try {
            InputStream in = new FileInputStream(file(key));
            try {
                // A missing file throws UncheckedIOException here, whereas StoreState treats a
                // missing file as empty.
                m_props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setCreator(String creator)
    {
        m_props.setProperty("creator", creator);
    }

    public void setContent(String[] htmlLines)
    {
        // Properties.store escapes the line ends, so the lines survive as one property.
        m_props.setProperty("content", String.join("\n", htmlLines));
    }

    public void setGroups(String[] groups)
    {
        // Space-separated, so a group name must not contain a space.
        m_props.setProperty("groups", String.join(" ", groups));
    }

    /** The users who were shown the message or acknowledged it. */
    public Set<String> getNotifiedUsers()
    {
        Set<String> users = new TreeSet<String>();
        for (String name : m_props.stringPropertyNames()) {
            // The user is everything after the first dot, so "notified.a.b" gives "a.b".
            if (name.startsWith("notified.") || name.startsWith("acknowledged."))
                users.add(name.substring(name.indexOf('.') + 1));
        }
        return users;
    }

    /** When the user was last shown the message (ms), or null. */
    public Long whenNotified(String user)
    {
        String when = m_props.getProperty("notified." + user);
        // A stored value that isn't a number throws NumberFormatException.
        return when == null ? null : Long.valueOf(when);
    }

    /** The user is to be shown the message again. */
    public void clearAcknowledge(String user)
    {
        // Changes only the loaded properties; notified.USER stays, and save() writes the change.
        m_props.remove("acknowledged." + user);
    }

    public void save(String key)
    {
        m_key = key;
        save();
    }

    public void save()
    {
        try {
            file(m_key).getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file(m_key));
            try {
                // The file is replaced by exactly the properties held here.
                m_props.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
