package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Whether a study has been changed since it was stored: "yes" or "no".
 */
public class IMTypeCHGD extends IMTypeEnum {

	public String[] enumValues() {
		return new String[] {"yes", "no"};
	}

	/** True when the study is marked as changed. */
	public static boolean isIndicatedAsChanged(String styiuid) throws SQLException {
		// Column names come from the field dictionary and the table from the STUDYTBL setting; the
		// UID is bound as a parameter.
		PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT " + IMBaseFieldManager.staticGetDbName("CHGD")
				+ " FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE " + IMBaseFieldManager.staticGetDbName("SYUI") + "=?");
		st.setString(1, styiuid);
		ResultSet rs = st.executeQuery();
		// No row, or any value but "yes", counts as not changed.
		boolean changed = rs.next() && "yes".equals(rs.getString(1));
		// Closing the statement closes its result set too (JDBC).
		st.close();
		return changed;
	}
}
