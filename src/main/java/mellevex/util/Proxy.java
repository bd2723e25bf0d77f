package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Requests to the pages of a peer node, another instance of this web application.
 */
public class Proxy
{
    /**
     * Asks the peer at remoteIP (an address, or "address:port"; without a port the port of this
     * request) for the page path?query by the scheme of this request, and reads its answer's
     * "key=value" lines into result. False when the peer can't be reached or doesn't answer the
     * page.
     */
    public static boolean proxyRepURL(IMSession is, String remoteIP, String path, String query, Properties result)
    {
        String address = remoteIP.indexOf(':') >= 0 ? remoteIP : remoteIP + ":" + is.request.getServerPort();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(is.request.getScheme() + "://" + address + path + "?" + query).openConnection();
            // getResponseCode sends the request; any answer other than 200 gives false.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = c.getInputStream();
            // Properties.load reads the body as ISO-8859-1; blank lines and '#' comments are
            // skipped.
            result.load(in);
            in.close();
            return true;
        } catch (Exception e) {
            Helper.DEBUG("Proxy.proxyRepURL", remoteIP + path + ": " + e);
            return false;
        }
    }
}
