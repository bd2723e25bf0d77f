package mellevex.http.tabs;

import mellevex.jsputil.TabToolbox;

/**
 * The licence checks of the tabs. The licence service is not part of this project: like
 * TabToolbox.hasLicense, this stand-in refuses every licence.
 */
public class TabBean
{
    /** The scheduler licence (licence bit 32, as IMTypeur's scheduler rights need). */
    public static boolean hasSchedulerLicense()
    {
        // Asks for licence bit 32, which the scheduler rights need.
        return TabToolbox.hasLicense(null, 32);
    }
}
