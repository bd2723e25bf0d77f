package mellevex.dotcom;

import mellevex.util.Helper;

/**
 * Stand-in for the synchronisation of a study with the parent node's database (the parent server
 * is not part of this project; see DotcomConfig). It only logs the request.
 */
public class StudySynchronizer
{
    public static void startTask(String styiuid, boolean flag)
    {
        // Nothing is synchronised and nothing is thrown; flag is not used.
        Helper.ERRORLOG("StudySynchronizer", "no parent node to synchronise " + styiuid + " with");
    }
}
