package mellevex.imsession;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The session of one request: the request itself, the signed-in user's rights and the session's
 * variables. A page creates it for its request.
 */
public class IMSession
{
    public HttpServletRequest request;
    /** The scheme, host and port the request came to, e.g. "http://host:8080". */
    public String httpx_host;
    /** The right codes of the user (see IMTypeur). */
    public String regRights = "";
    public Properties sessionVariables = new Properties();

    public IMSession(HttpServletRequest request)
    {
        this.request = request;
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /** The address of the current page with its query. */
    public String getDescribingURLString()
    {
        String query = request.getQueryString();
        return request.getRequestURI() + (query != null ? "?" + query : "");
    }
}
