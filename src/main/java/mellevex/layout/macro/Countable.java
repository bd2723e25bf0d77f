package mellevex.layout.macro;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.counter.CounterMacro;

/**
 * A macro whose text a counter counts: it is found by the data link (content) that the counter
 * names.
 */
public interface Countable {
    /**
     * True when dataLink is this macro's content; CounterMacro finds its countable this way.
     */
    boolean isDataLink(String dataLink);

    void addCounter(CounterMacro counter);

    String getValue(LayoutDataSource dataSource, String linkVar);

    /**
     * The text that the counter counts.
     */
    String getText(LayoutDataSource dataSource, String linkVar);
}
