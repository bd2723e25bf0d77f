package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Buttons of the pages: an image (Button.getJsImage) with its text as alt and title.
 */
public class JSHelper
{
    /** A button that runs the script code js. */
    public static String getJsButtonLink(IMSession s, String js, String image, int width, int height, String alt)
    {
        // js is placed in a double-quoted href as it is, so it must not contain a double quote.
        return getJsButtonSLink(s, "javascript:" + js, image, width, height, alt);
    }

    /** The image of a button with its text as alt and title. */
    public static String getJsButton(IMSession s, String image, String alt)
    {
        return getJsButton(s, image, -1, -1, alt);
    }

    /** The same, of the width and height (0 or less: the image's own). */
    public static String getJsButton(IMSession s, String image, int width, int height, String alt)
    {
        // The quotes are written as \" because these attributes end up inside getImage's script
        // string.
        return Button.getJsImage(s, image, width, height, " alt=\\\"" + alt + "\\\" title=\\\"" + alt + "\\\"");
    }

    /** A button that links to href and shows its text in the status bar. */
    public static String getJsButtonSLink(IMSession s, String href, String image, int width, int height, String alt)
    {
        // alt appears single-quoted in onMouseOver and twice within the script string, so it must
        // contain neither kind of quote.
        return "<A href=\"" + href + "\" onMouseOver=\"window.status='" + alt + "';return true;\">"
                + Button.getJsImage(s, image, width, height, " alt=\\\"" + alt + "\\\" title=\\\"" + alt + "\\\"") + "</A>";
    }
}
