package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * IMScript called after a study has been released from the study db.
 */
public class OnStudyDbReleased extends IMScript {

  static Syslog operLogger = new Syslog("onstudydbreleased", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
  static Syslog genLogger = new Syslog("onstudydbreleased", 0, IMEnv.getEnv("LOG_FACILITY"));

  /**
   * Parse arguments for IMScript.
   * @param args - IMScript style argument list.
   * @param props - Properties to accept value parsed from args.
   * @return true on success.
   */
  protected boolean parseArguments(String[] args, Properties props) {

    if (args == null) return false;
    boolean cli_arg_ok = true;

    try {
      // Options -e, -t and -i each take a value; unlike Forward, an unknown option here only fails
      // the parse if GetOpt also reports an error.
      GetOpt opt = new GetOpt(args, "e:t:i:");
      String optstr = null;
      while (null != (optstr = opt.getNextOption())) {
        if ("e".equals(optstr)) {
          props.setProperty("event", opt.getArgument());
        } else if ("t".equals(optstr)) {
          props.setProperty("type", opt.getArgument());
        } else if ("i".equals(optstr)) {
          props.setProperty("study", opt.getArgument());
        } else if (0 != opt.getError()) {
          cli_arg_ok = false;
        }
      }
    } catch (Throwable t) {
      cli_arg_ok = false;
    }
    return cli_arg_ok;
  }

  /**
   * Remove the released study's objects and reports. Returns non-zero
   * on failure for DrWatson handling.
   *
   * @param command_props command argument properties
   * @param failed_count current failed count. Not used.
   * @return error code
   */
  protected int runCommand(Properties command_props, int failed_count) {

    int error_code = 0;

    try {
      String event = command_props.getProperty("event");
      String type = command_props.getProperty("type");
      String styiuid = command_props.getProperty("study");

      // All three values are required; a missing one gives error code -3. That is not positive, so
      // getWatsonMessage sends no report for it.
      if (event == null || type == null || styiuid == null) {
        throw new OnStudyDbReleasedException(
          -3,
          genLogger,
          "Missing arguments: [" +event+ "/" +type+ "/" +styiuid+ "]"
        );
      }

      // Only STUDYDB release events are handled; other types or events are rejected with -3 before
      // any database work.
      if (! "STUDYDB".equals(type)) {
        throw new OnStudyDbReleasedException(
          -3,
          genLogger, "Invalid argument: [" +type+ "]"
        );
      }

      if (! "RELEASED".equals(event)) {
        throw new OnStudyDbReleasedException(
          -3,
          genLogger, "Invalid argument: [" +event+ "]"
        );
      }

      // delete object files arranged by the study

      PreparedStatement select = IMEnv.getDB().prepareStatement(
        "select FNAME from " +IMEnv.getEnv("OBJECTTBL")+ " where STYIUID=?"
      );
      select.setString(1, styiuid);
      ResultSet rset = select.executeQuery();
      // Each object file reference is dropped under the key "studyuid/FNAME". This happens before
      // the rows are deleted, because the file names are read from those rows.
      while(rset.next()) {
        ReferenceCounter.removeReference("OBJECTFILE", styiuid+ "/" +rset.getString(1), "database");
      }
      select.close();

      // delete from OBJECT and REPORT tables explicitly

      PreparedStatement deleteObjects = IMEnv.getDB().prepareStatement(
        "delete from " +IMEnv.getEnv("OBJECTTBL")+ " where STYIUID=?"
      );
      deleteObjects.setString(1, styiuid);
      // The delete statements run after the references are released; deleting first would leave no
      // file names to read.
      deleteObjects.executeUpdate();
      deleteObjects.close();
  
      PreparedStatement deleteReports = IMEnv.getDB().prepareStatement(
        "delete from " +IMEnv.getEnv("REPORTTBL")+ " where STYIUID=?"
      );
      deleteReports.setString(1, styiuid);
      deleteReports.executeUpdate();
      deleteReports.close();

      // resynchronize non-order studies when only the parent db is used
      if (! StudyToolbox.isOrder(styiuid)) {
        if (DotcomConfig.isParentDbOnly()) {
          StudySynchronizer.startTask(styiuid, false);
        } 
      }

    } catch (OnStudyDbReleasedException ee) {
      error_code = ee.getErrorCode();
    } catch (Throwable t) {
      // Any other failure, including a database error, is logged at level 3 and returns 1, which
      // getWatsonMessage treats as a failure.
      genLogger.syslog(Syslog.LOG_ERR, "Unknown Exception: " + t.toString());
      error_code = 1;
    }

    return error_code;
  }

  /**
   * return IMScript style result.
   *
   * @param command_props command argument properties
   * @param failed_count current failed count.
   * @param error_code the error code returned from runCommand.
   * @return IMScript style result.
   */
  protected DrWatson getWatsonMessage(
    Properties command_props, int failed_count, int error_code
  ) {

    // Only positive codes are reported; the -3 argument errors are never sent.
    if (error_code > 0) {
      // only send watson message on every tenth failure.
      if (failed_count % 10 == 0) {
        String argstr = "Releasing study:" + command_props.getProperty("study");
        return new DrWatson(
          "OnStudyDbReleased failed.", 1,
          0, "ERROR: " + argstr +
          " [Retry #" + failed_count + "]"
        );
      }
    }
    return null;
  }
}
