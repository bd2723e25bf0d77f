package cases;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.imsession.IMEnv;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Forward is a wrapper script for {@link mellevex.dcprocessing.StudyForwarder}.
 * Several studies are forwarded as a whole; a single study may be
 * forwarded with a list of forward rules to apply.
 */
public class Forward extends IMScript {

  static Syslog operLogger = new Syslog("Forward", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));

  /**
   * Parse arguments for IMScript.
   *
   * @param args - IMScript style argument list.
   * @param props - Properties to accept value parsed from args.
   * @return true on success.
   */
  protected boolean parseArguments(String[] args, Properties props) {

    if (args == null) return false;
    boolean cli_arg_ok = true;

    try {

      GetOpt opt = new GetOpt(args, "H:t:u:s:r:k");
      String optstr = null;
      while (null != (optstr = opt.getNextOption())) {
        if ("s".equals(optstr)) {
          props.setProperty("studies", opt.getArgument());
        } else if ("H".equals(optstr)) {
          props.setProperty("hostid", opt.getArgument());
        } else if ("t".equals(optstr)) {
          props.setProperty("logTime", opt.getArgument());
        } else if ("r".equals(optstr)) {
          // Each -r adds to one space-separated list, so "-r a -r b" stores "a b" and runCommand
          // splits it back into two rules.
          String rules = props.getProperty("rules");
          if (rules == null) {
            props.setProperty("rules", opt.getArgument());
          } else {
            props.setProperty("rules", rules +" "+ opt.getArgument()); 
          }
        } else if ("u".equals(optstr)) {
          props.setProperty("user", opt.getArgument());
        } else if ("k".equals(optstr)) {
          // -k takes no value; its presence alone turns on update sending, and there is no way to
          // turn it off again.
          props.setProperty("sendUpdates", "true");
	} else {
          cli_arg_ok = false;
        }
      }
      // An error GetOpt records while reading the options also makes the parse fail, and so does
      // a missing -s.
      if (0 != opt.getError() || props.getProperty("studies") == null) {
        cli_arg_ok = false;
      }
    } catch (Throwable t) {
      cli_arg_ok = false;
    }
    return cli_arg_ok;
  }

  /**
   * Do forward. Returns non-zero on failure for DrWatson handling.
   *
   * @param props command argument properties
   * @param tries current try #. Not used.
   * @return error code
   */
  protected int runCommand(Properties props, int tries) {

    String studies = props.getProperty("studies");
    String hostid = props.getProperty("hostid");
    String user = props.getProperty("user");
    String rules = props.getProperty("rules");
    boolean sendUpdates = "true".equals(props.getProperty("sendUpdates"));

    Vector studyList = new Vector();
    // Studies come in as one whitespace-separated string; parseArguments fails without it.
    for (StringTokenizer st = new StringTokenizer(studies); st.hasMoreTokens(); ) {
      studyList.add(st.nextToken());
    }
    int error_code = 0;
    // Rules only apply to the single-study path; with two or more studies any -r values are
    // ignored and the list is forwarded as a whole.
    if (studyList.size() > 1) {
      if (!
        StudyForwarder.forwardStudies(studyList, hostid, user, sendUpdates, false)
      ) error_code = 1;

    } else {
      // A null rule list, not an empty one, is passed when no -r was given, so forwardStudy can
      // tell a full forward from a partial one.
      Vector ruleList = null;
      if (rules != null) {
        ruleList = new Vector();
        for (StringTokenizer st = new StringTokenizer(rules); st.hasMoreTokens(); ) {
          ruleList.add(st.nextToken());
        }
      }
      if (!
        StudyForwarder.forwardStudy(studies, hostid, user, sendUpdates, ruleList)
      ) error_code = 1;
    }
    return error_code;
  }

  /**
   * Get IMScript style description string.
   *
   * @param props Properties for the caller command arguments.
   */
  protected String toPrintString(Properties props) {
    String studies = props.getProperty("studies");
    String hostid = props.getProperty("hostid");
    // Any -r option marks the job as a partial forward in its description.
    String what = props.getProperty("rules") == null ? "Forward"
      : "Partial forward";
    return what + " " + studies + " to " + hostid;
  }
}
