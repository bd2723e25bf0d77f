/*
 * Looks up a user's group in the table that the ACCESSTBL setting names, giving null when the user
 * has no row or the query fails.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The users and groups of ACCESSTBL.
 */
public class IMAdminToolbox
{
    /** The user's group, or null. */
    public static String getUserGroup(String userId)
    {
        try {
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?");
            st.setString(1, userId);
            ResultSet rs = st.executeQuery();
            // Only the first matching row's AGROUP is read.
            String group = rs.next() ? rs.getString(1) : null;
            st.close();
            return group;
        } catch (SQLException e) {
            // An SQL failure also gives null, so callers can't tell it from a user without a
            // group.
            Helper.ERRORLOG("IMAdminToolbox.getUserGroup", Helper.throwable2String(e));
            return null;
        }
    }
}
