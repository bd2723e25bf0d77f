package mellevex.exception;

/**
 * An error shown to the user as a page: an HTML message, the page to go back to, a title, and
 * the program that raised it.
 */
public class IMGeneralException extends IMException
{
    static final long serialVersionUID = 0;

    String m_backUrl;
    String m_title;
    String m_callingProgram;

    /**
     * The message is HTML, so any user text in it has to be HTML-encoded by the caller; backUrl is
     * relative to the web application's root.
     */
    public IMGeneralException(String htmlMessage, String backUrl, String title, String callingProgram)
    {
        super(htmlMessage);
        m_backUrl = backUrl;
        m_title = title;
        m_callingProgram = callingProgram;
    }

    public String getTitle()
    {
        return m_title;
    }

    /** The page to go back to, relative to the web application's root. */
    public String getBackUrl()
    {
        return m_backUrl;
    }
}
