package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Images and buttons of the pages, drawn by the page script getImage (an image name or URL, its
 * size, and further attributes of the IMG tag).
 */
public class Button
{
    private String m_label;
    private String m_url;

    /** A button that opens the URL. */
    public Button(String label, String url)
    {
        m_label = label;
        m_url = url;
    }

    /** The button's HTML, a link. */
    public String getPrintable()
    {
        return "<A href=\"" + m_url + "\">" + Helper.htmlEncode(m_label) + "</A>";
    }

    /** The image button's script; attrs as for getJsImage, the image's name its alt text when they have none. */
    public static String getJsButton(IMSession s, String imageName, String attrs)
    {
        // An alt already among the attrs is kept. Otherwise the image name becomes the alt, its
        // quotes written as \" because attrs end up inside a script string.
        return getJsImage(s, imageName, -1, -1, attrs.contains("alt=") ? attrs : attrs + " alt=\\\"" + imageName + "\\\"");
    }

    /** A submit button of a form (the page script getInputButton): its image's text, name and value. */
    public static String getJsInputButton(IMSession s, String imageName, String name, String value)
    {
        return "<script language=\"JavaScript\">getInputButton(\"" + imageName + "\", \"" + name + "\", \"" + value + "\");</script>";
    }

    /** The script that draws the image; attrs go into a JavaScript string, so their quotes are \". */
    public static String getJsImage(IMSession s, String imageName, int width, int height, String attrs)
    {
        // attrs sit between the double quotes of a script string literal, so a bare double quote
        // in them would end that string early.
        return "<script language=\"JavaScript\">getImage(\"" + imageName + "\", " + width + ", " + height + ", \"" + attrs + "\");</script>";
    }
}
