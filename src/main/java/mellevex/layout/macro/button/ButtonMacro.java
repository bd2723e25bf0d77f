package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * A button of a layout: a link that calls a page script or opens a page.
 */
public abstract class ButtonMacro extends Macro {
    /**
     * Only the parent is set here; each button subclass gives its own behaviour.
     */
    public ButtonMacro(LayoutPart parent) {
        super(parent);
    }
}
