package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/**
 * One cell of the bar above a table; its properties are the attributes of its cell (width,
 * align, ...).
 */
public abstract class TopCell
{
    protected TableProperties m_properties;
    protected Properties m_cellProps;

    public TopCell(TableProperties tp, Properties cellProps)
    {
        m_properties = tp;
        // The given Properties is kept, not copied, and setDefaultProps writes into it. A
        // Properties shared between cells therefore gets the first cell's defaults.
        m_cellProps = cellProps == null ? new Properties() : cellProps;
        // This is called from the constructor, so an override runs before the subclass's own field
        // initializers.
        setDefaultProps();
    }

    /** Sets the attributes that the cell has unless it is given others. */
    protected void setDefaultProps()
    {
    }

    protected void setDefaultProp(String key, String value)
    {
        // Given attributes win; only missing keys take the default.
        if (m_cellProps.getProperty(key) == null)
            m_cellProps.setProperty(key, value);
    }

    /** The cell's attributes for its TD tag. */
    public String getAttributes()
    {
        String attributes = "";
        for (String key : m_cellProps.stringPropertyNames())
            attributes += " " + key + "=\"" + m_cellProps.getProperty(key) + "\"";
        return attributes;
    }

    /** Ends the cell's part so far with a separator cell between it and the next part. */
    protected void printSeparatorTD(IMSession s) throws IOException
    {
        // Closes the TD the caller is in and opens the next one with this cell's attributes, so
        // the caller must be inside a TD.
        s.out.print("</TD><TD width=4>&nbsp;</TD><TD" + getAttributes() + ">");
    }

    public abstract void printContent(IMSession s) throws IOException, IMException;
}
