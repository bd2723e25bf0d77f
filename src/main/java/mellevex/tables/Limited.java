package mellevex.tables;

/**
 * A result whose rows are capped at a limit, such as a query at another node.
 */
public interface Limited
{
    /** The most rows the result holds. */
    int getLimit();

    /** False when the rows stopped at the limit or were cancelled. */
    boolean isComplete();

    /** True when the limit is applied after the rows were filtered. */
    boolean isPostLimit();
}
