package mellevex.util;

/**
 * A failure report of a script, delivered to the error log by IMScript.
 */
public class DrWatson
{
    String m_subject;
    int m_level;
    int m_category;
    String m_text;

    public DrWatson(String subject, int level, int category, String text)
    {
        m_subject = subject;
        m_level = level;
        m_category = category;
        m_text = text;
    }

    public String toString()
    {
        // The line IMScript logs, e.g. "X failed. (level 1, category 0): ERROR: code 3 [Retry
        // #0]".
        return m_subject + " (level " + m_level + ", category " + m_category + "): " + m_text;
    }
}
