package mellevex.exception;

/**
 * The request's context is gone, for instance an expired page; the URI is the page that asked.
 */
public class IMContextException extends IMException
{
    static final long serialVersionUID = 0;

    /**
     * Package access and no getter, so only classes of mellevex.exception read it.
     */
    String m_requestURI;

    public IMContextException(String message, String requestURI)
    {
        super(message);
        m_requestURI = requestURI;
    }
}
