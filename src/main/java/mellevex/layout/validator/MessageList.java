package mellevex.layout.validator;

import java.util.ArrayList;

/**
 * The messages of a validation, errors or warnings, in the order they were found.
 */
public class MessageList extends ArrayList<String> {
    /**
     * ArrayList is Serializable, so the subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;
}
