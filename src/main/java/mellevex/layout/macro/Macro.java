package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

import java.util.List;

/**
 * A layout part that shows something of the data source, or a button: a leaf of the layout tree
 * (an element "<...Macro .../>").
 */
public abstract class Macro extends LayoutPart {
    public Macro(LayoutPart parent) {
        super(parent, null);
    }

    /**
     * Builds the macro of a signature, an element line such as
     * {@code <TypeAheadInputMacro content="0ZLA" range="FILE:"/>}, under the parent, checks and
     * initialises it and adds it to out.
     */
    public static Macro getMacro(String signature, List<Object> out, LayoutPart parent) throws IMException {
        // A signature naming a part that is not a macro is rejected before it is parsed or added.
        LayoutPart part = getPart(signature, parent);
        if (!(part instanceof Macro))
            throw new IMException("Not a macro: " + signature);
        // Order matters: checkProperties reads what parseXML set, and init runs only after the
        // check, so it can rely on required properties (CounterMacro.init uses "content").
        part.parseXML(signature, null);
        part.checkProperties();
        part.init();
        out.add(part);
        return (Macro) part;
    }
}
