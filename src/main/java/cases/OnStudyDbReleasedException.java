package cases;

import mellevex.util.Syslog;

/**
 * A failure of OnStudyDbReleased with the code the script returns; the message is logged as an
 * error when the exception is made.
 */
public class OnStudyDbReleasedException extends Exception
{
    static final long serialVersionUID = 0;

    int m_errorCode;

    /**
     * The message is logged as soon as the exception is made, so it is logged even when a caller
     * catches it; a null logger throws NullPointerException.
     */
    public OnStudyDbReleasedException(int errorCode, Syslog logger, String message)
    {
        super(message);
        m_errorCode = errorCode;
        logger.syslog(Syslog.LOG_ERR, message);
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
