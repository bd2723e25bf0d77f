package mellevex.exception;

/**
 * The checked exception of the project's own code.
 */
public class IMException extends Exception
{
    /**
     * Kept at 0, so serialized instances stay readable as long as it is unchanged.
     */
    static final long serialVersionUID = 0;

    public IMException(String message)
    {
        super(message);
    }
}
