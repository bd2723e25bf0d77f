package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.sql.SQLException;

/**
 * Where a request for a study is redirected in a network of nodes. This installation is a single
 * node (see mellevex.dotcom.DotcomConfig, a stand-in): every study is served here, so no study
 * has a redirect host and the referring host is the one the request came to.
 */
public class RedirectToolbox
{
    /** The host of the node closest to the user that holds the study; null: this node. */
    public static String getClosestRedirectHostForStudy(IMSession global, String styiuid)
    {
        // Null means this node serves every study.
        return null;
    }

    /** The URL prefix ("http://host[:port]") of that node; null: this node. */
    public static String getClosestRedirectForStudy(IMSession global, String styiuid)
    {
        return null;
    }

    /** True when the redirect host is local by default: every host is, on a single node. */
    public static boolean isRedirectLocalByDefault(IMSession global, String host)
    {
        // True for every host, as all of them are local here.
        return true;
    }

    /** The base URL ("http://host[:port]") of the node the user came from: this one. */
    public static String getReferringHost(IMSession global) throws IMException, SQLException
    {
        // httpx_host serves as the referring base URL, as the request came to this node.
        return global.httpx_host;
    }
}
