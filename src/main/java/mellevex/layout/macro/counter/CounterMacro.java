/*
 * Counts the words and characters of another macro's text. During init the counter searches the
 * whole layout tree from its root for the first Countable whose data link equals its "content"
 * property, and registers itself with that macro. Each render, getHtml asks that macro for its
 * current text and counts it.
 */
package mellevex.layout.macro.counter;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.Macro;

/**
 * The word and character counts of the text of the macro whose data link is the property
 * "content"; editing, the counts are the inputs <name>wc and <name>cc that the text area's
 * script fills.
 */
public class CounterMacro extends Macro {
    private Countable m_countable;

    public CounterMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        if (getProperty("content") == null)
            throw new IMException("Required property \"content\" missing in CounterMacro " + getID() + "!");
    }

    public void init() throws IMException {
        m_countable = find(getRoot());
        if (m_countable != null)
            m_countable.addCounter(this);
    }

    /**
     * Depth-first, checking a part before its children, so the first match in tree order wins.
     */
    private Countable find(LayoutPart part) {
        if (part instanceof Countable && ((Countable) part).isDataLink(getProperty("content")))
            return (Countable) part;
        for (LayoutPart child : part.getChildren()) {
            Countable c = find(child);
            if (c != null)
                return c;
        }
        return null;
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId) {
        String text = m_countable == null ? null : m_countable.getText(dataSource, renderId);
        String trimmed = text == null ? "" : text.trim();
        // Trimming first stops edge whitespace adding empty words: "  two  words " gives 2. An
        // empty text gives 0, because "".split would yield one element.
        int words = trimmed.length() == 0 ? 0 : trimmed.split("\\s+").length;
        // Only an InputMacro's field can name form inputs; any other counted macro falls through
        // to plain text.
        if ("editonly".equals(mode) && m_countable instanceof mellevex.layout.macro.input.InputMacro) {
            String name = dataSource.getFormInputName(((mellevex.layout.macro.input.InputMacro) m_countable).getFieldPointer());
            return "Words <input name=\"" + name + "wc\" size=5 readonly value=\"" + words + "\"> Characters <input name=\"" + name
                    + "cc\" size=6 readonly value=\"" + (text == null ? 0 : text.length()) + "\">";
        }
        return "Words " + words + " Characters " + (text == null ? 0 : text.length());
    }
}
