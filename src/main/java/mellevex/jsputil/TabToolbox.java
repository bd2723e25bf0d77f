package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Stand-in for the licence check: the licence service is not part of this project, so every
 * licence is refused.
 */
public class TabToolbox
{
    /**
     * Always false, whatever the session or bit.
     */
    public static boolean hasLicense(IMSession session, int licenseBit)
    {
        return false;
    }
}
