package mellevex.tables;

import java.util.Properties;

/**
 * The look of a table: colours and images by name. An image is a URL, or a button name that the
 * page script getImage turns into one.
 */
public class TableProperties
{
    protected Properties m_colors = new Properties();
    protected Properties m_images = new Properties();

    /**
     * FieldsButton holds a button name, not a URL; the page script getImage turns it into an
     * image.
     */
    public TableProperties()
    {
        m_colors.setProperty("StudyRowShadow", "#C8D0DC");
        m_colors.setProperty("StudyRowBg", "#FFFFFF");
        m_colors.setProperty("BlackText", "#000000");
        setImage("Spacer", "/art/spacer.gif", 1, 1);
        setImage("FieldBlockTop", "/art/fieldtop.gif", 0, 0);
        setImage("FieldBlockCenter", "/art/fieldcenter.gif", 0, 0);
        setImage("FieldBlockBottom", "/art/fieldbottom.gif", 0, 0);
        setImage("SortAscending", "/art/sortasc.gif", 12, 12);
        setImage("SortDescending", "/art/sortdesc.gif", 12, 12);
        setImage("Filter", "/art/filter.gif", 16, 16);
        setImage("FieldsButton", "editColumns", 0, 0);
    }

    /**
     * Each image takes three keys: key, key.width and key.height.
     */
    protected void setImage(String key, String image, int width, int height)
    {
        m_images.setProperty(key, image);
        m_images.setProperty(key + ".width", String.valueOf(width));
        m_images.setProperty(key + ".height", String.valueOf(height));
    }

    public String getColor(String key)
    {
        // Null for a colour name not set.
        return m_colors.getProperty(key);
    }

    /** The image, or null when the key names none. */
    public String getImage(String key)
    {
        return m_images.getProperty(key);
    }

    public int getImageWidth(String key)
    {
        // An image without a width gives 0. setImage writes only numbers, so images set through it
        // always parse.
        return Integer.parseInt(m_images.getProperty(key + ".width", "0"));
    }

    public int getImageHeight(String key)
    {
        return Integer.parseInt(m_images.getProperty(key + ".height", "0"));
    }
}
