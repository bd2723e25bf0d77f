package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * The session of one request: the request itself, the signed-in user's rights and the session's
 * variables. A page creates it for its request.
 * Sign-in is not part of this project; its stand-in: the user id comes from the request parameter
 * cUser, is kept in the HTTP session, and must be a login of ACCESSTBL, whose rights the user gets
 * (the group's rights of GROUPSTBL when they hold the right "use group rights", 'g').
 */
public class IMSession
{
    public HttpServletRequest request;
    public HttpServletResponse response;
    public JspWriter out;
    public IMRequest imRequest;
    /** The scheme, host and port the request came to, e.g. "http://host:8080". */
    public String httpx_host;
    /** The login of the signed-in user; null when nobody is signed in. */
    public String regID;
    /** The right codes of the user (see IMTypeur). */
    public String regRights = "";
    /** The id of the HTTP session, which a parent node's page hands on. */
    public String regCookie;
    /** The session's id in the names of its folders (USERS_DATA/<user>/Session_<_sid>). */
    public String _sid;
    public Properties sessionVariables = new Properties();

    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out)
    {
        this.request = request;
        this.response = response;
        this.out = out;
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        HttpSession http = request.getSession();
        regCookie = http.getId();
        // One session folder per HTTP session, since both use the same id.
        _sid = regCookie;
        String user = request.getParameter("cUser");
        // A cUser parameter replaces the user kept in the HTTP session; it is kept even when no
        // ACCESSTBL row matches, and then regID stays null.
        if (user != null)
            http.setAttribute("regID", user);
        else
            user = (String) http.getAttribute("regID");
        if (user != null)
            signIn(user);
        // Built last, because IMRequest reads this.request when it is constructed.
        imRequest = new IMRequest(this);
    }

    private void signIn(String user)
    {
        try {
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT a.RIGHTS, g.RIGHTS FROM "
                    + IMEnv.getEnv("ACCESSTBL") + " a LEFT JOIN " + IMEnv.getEnv("GROUPSTBL") + " g ON g.ID=a.AGROUP WHERE a.ID=?");
            st.setString(1, user);
            ResultSet rs = st.executeQuery();
            // No row for the login leaves nobody signed in, with regID null and no rights.
            if (rs.next()) {
                regID = user;
                String rights = rs.getString(1) == null ? "" : rs.getString(1);
                // The group's rights replace the user's own rather than adding to them: own "gx"
                // with group "ab" gives "ab".
                regRights = rights.indexOf('g') >= 0 && rs.getString(2) != null ? rs.getString(2) : rights;
                new java.io.File(IMEnv.getEnv("USERS_DATA") + "/" + user + "/Session_" + _sid).mkdirs();
            }
            st.close();
        } catch (SQLException e) {
            // An SQL error is logged, not thrown, so the page goes on.
            Helper.ERRORLOG("IMSession", Helper.throwable2String(e));
        }
    }

    /** The user whose lists and settings the session works on: the signed-in user. */
    public String getProfileUser()
    {
        return regID;
    }

    /** Whether the user holds one of the rights (letters of IMTypeur) of codes. */
    public boolean hasRight(String codes)
    {
        // Any one letter is enough; empty codes give false.
        for (int i = 0; i < codes.length(); i++)
            if (regRights.indexOf(codes.charAt(i)) >= 0)
                return true;
        return false;
    }

    public boolean isMSIE()
    {
        String agent = request.getHeader("user-agent");
        // Later MSIE versions send "Trident" without "MSIE".
        return agent != null && (agent.contains("MSIE") || agent.contains("Trident"));
    }

    public boolean isNetscape()
    {
        String agent = request.getHeader("user-agent");
        // MSIE agents also contain "Mozilla", so they are excluded here.
        return agent != null && agent.contains("Mozilla") && !isMSIE();
    }

    /** The address of the current page with its query. */
    public String getDescribingURLString()
    {
        String query = request.getQueryString();
        return request.getRequestURI() + (query != null ? "?" + query : "");
    }
}
