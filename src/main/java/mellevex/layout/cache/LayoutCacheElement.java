package mellevex.layout.cache;

import mellevex.layout.LayoutRoot;

import java.io.File;

/**
 * A layout of the cache: the layout file of a type, parsed on first use and again once the file
 * has changed.
 */
public abstract class LayoutCacheElement {
    protected final String m_layoutType;
    protected final String m_fileName;
    private LayoutRoot m_root;
    private long m_lastModified;

    protected LayoutCacheElement(String layoutType, String fileName) {
        m_layoutType = layoutType;
        m_fileName = fileName;
    }

    public String getLayoutType() {
        return m_layoutType;
    }

    /** The file's full path. */
    public String getFileName() {
        return m_fileName;
    }

    public synchronized LayoutRoot getContent() throws Exception {
        // Parses again whenever the file's date differs from the one last parsed, older or newer;
        // a missing file has date 0 and is parsed again too.
        if (m_root == null || new File(m_fileName).lastModified() != m_lastModified)
            update();
        return m_root;
    }

    /** Reads the file anew; its date counts once it has parsed, so a broken file fails again. */
    public synchronized void update() throws Exception {
        // The date is taken before the parse, so a change written during the parse still differs
        // next time and is read again.
        long lastModified = new File(m_fileName).lastModified();
        m_root = LayoutRoot.parseFile(m_fileName, m_layoutType);
        m_lastModified = lastModified;
    }
}
