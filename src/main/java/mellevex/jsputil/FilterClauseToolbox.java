package mellevex.jsputil;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility methods to get info from a stored filter.
**/
public class FilterClauseToolbox {


  /**
   * Actually converts a Properties' (database-)values to a SQL filter clause.
   * @param prop Property with filter rules
   * @return SQL statement.
  **/
  public static String createFilterClause (Properties prop) {
    String filterClause = "";
    try {
      final Enumeration it = prop.propertyNames();
      while (it.hasMoreElements()) {
        String colid = (String)it.nextElement();
        String value = prop.getProperty( colid );
        // A column can map to several database fields; the names are joined with "," and the VRs
        // with "_", in ID order.
        String fieldSql = "select DBNAME,VR from Dcfields WHERE COLID=? ORDER BY ID";
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(fieldSql);
        stmt.setString(1, colid);
        ResultSet rs = stmt.executeQuery();
        String dbname = "";
        String vr = "";
        while (rs.next()) {
          dbname += ","+rs.getString ("DBNAME");
          vr += "_"+rs.getString ("VR");
        }
        rs.close();
        stmt.close();
        // A column with no Dcfields rows (a stale one) adds no condition, as in a saved list.
        if (dbname.length()==0) continue;
        dbname = dbname.substring(1);
        IMType type = IMType.getTypeFor(colid,vr.substring(1));
        filterClause += type.filterSQLClauseAND(dbname, value);
      }
    } catch (SQLException e) { throw new RuntimeException(e); }
      
    return filterClause;
  }


  /**
   * Returns the SQL filter in correct "where" format.
   * @param filter Name of a filter file
   * @return the contents of the filter, if exists.
  **/
  public static String getFilterClause (String filter) {
      UserList ul = new UserList();
      try {
        ul.setListFileName (filter);
        // If the file cannot be read as a user list, the "qf_" properties from the plain filter
        // file are used instead.
        return ul.getFilterClause();
      } catch (IMException e) {
        String filterClause = "";
        IMProperties iProp = new IMProperties ();
        iProp.recRead(filter);
        Properties prop = new Properties();
        final Enumeration it = iProp.propertyNames();
        while (it.hasMoreElements()) {
          String f = (String)it.nextElement();
          if (f.startsWith("qf_")) {
            String value = iProp.getProperty( f );
            // filter "qf_" here...
            prop.setProperty(f.substring(3),value);
          }
        }
        return createFilterClause(prop);
      }
  } // getFilterClause()


  /** @return Complete filter file directory for <em>user</em>, or <kbd>null</kbd> on errors. **/
  public static String getFilterDirectoryName (String user) {
    String filterDir = null;
    try {
      // old location: FILTER_DATA/<user>
      File oldDir = new File (IMEnv.getEnv("FILTER_DATA") + "/" + user);
      // new location: USERS_DATA/<user>/filters
      File newDir = new File (IMEnv.getEnv("USERS_DATA") + "/" + user + "/filters");
      // userDir must exist before newDir can be created or renamed into, since mkdir does not create
      // missing parents.
      File userDir = new File (IMEnv.getEnv("USERS_DATA") + "/" + user);
      // make USERS_DATA/<user>
      if (!userDir.exists()) userDir.mkdir();
      if (!newDir.exists()) {
        // we've still filters in the old location
        if (oldDir.exists()) {
          // rename folder
          oldDir.renameTo(newDir);
        }
        // we've no folder
        else {
          newDir.mkdir();
        }
      }
      filterDir = IMEnv.getEnv("USERS_DATA") + "/" + user + "/filters";
    } catch (Throwable t) { }
    return filterDir;
  } // getFilterDirectoryName()


}
