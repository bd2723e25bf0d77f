package mellevex.layout.macro.url;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * An absolute link of a notification: getHtml gives the bare URL.
 */
public abstract class URLMacro extends Macro {
    public URLMacro(LayoutPart parent) {
        super(parent);
    }

    /**
     * No required properties; subclasses that need some check them themselves.
     */
    public void checkProperties() throws IMException {
    }
}
