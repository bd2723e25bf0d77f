package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The state attributes of a stored study (ForwardDevices, Retrieved, FromQR, DontEdit, ...),
 * kept as properties in the file .info/state of the study's folder.
 */
public class StoreState
{
    String m_study;
    Properties m_attributes = new Properties();

    public StoreState(String study)
    {
        m_study = study;
    }

    File file()
    {
        // Resolved on each call, so a changed DATA setting applies to the next load or modify.
        return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study), ".info/state");
    }

    /** Reads the attributes; a study without the file has none. */
    public void load() throws IMException
    {
        // Cleared first, so attributes that are gone from the file don't linger from an earlier
        // load.
        m_attributes.clear();
        if (!file().exists())
            return;
        try {
            InputStream in = new FileInputStream(file());
            try {
                m_attributes.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IMException("Can't read the state of " + m_study + ": " + e.getMessage());
        }
    }

    public String getAttribute(String name)
    {
        return m_attributes.getProperty(name);
    }

    /**
     * Changes the attributes as the options say and saves them. "--fwddevice DEV" adds DEV to
     * the space-separated ForwardDevices.
     */
    public void modify(Vector<String> options) throws IOException, IMException
    {
        for (int i = 0; i < options.size(); i++) {
            // A --fwddevice with no value after it falls through and is reported as unknown.
            if ("--fwddevice".equals(options.get(i)) && i + 1 < options.size()) {
                String devices = getAttribute("ForwardDevices");
                String device = options.get(++i);
                // The same device added again is listed twice.
                m_attributes.setProperty("ForwardDevices", devices == null ? device : devices + " " + device);
            } else {
                // An unknown option stops before the save, so changes made so far stay only in
                // memory.
                throw new IMException("Unknown state option " + options.get(i));
            }
        }
        // The file is overwritten with the attributes in memory, so load() must come first or the
        // stored ones are lost.
        file().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file());
        try {
            m_attributes.store(out, null);
        } finally {
            out.close();
        }
    }
}
