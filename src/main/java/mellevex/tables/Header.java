package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The header of one column, printed as two rows of cells: the title with its sort links, then
 * its filter.
 */
public abstract class Header
{
    protected TableDescriptor m_descriptor;

    /**
     * Leaves m_descriptor null, so a subclass using this constructor has to set it before
     * printing.
     */
    public Header()
    {
    }

    public Header(TableDescriptor d)
    {
        m_descriptor = d;
    }

    public abstract void printFirstRow(IMSession s, boolean doLinks) throws IOException;

    public abstract void printSecondRow(IMSession s, boolean doLinks) throws IOException;
}
