package cases;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMScript;

import java.util.Properties;
import java.util.Set;

/**
 * IMMessageWrapper wraps IMMessage with IMScript for messages
 * concerning the status of a storage repository.
 *
 * @see IMMessage
 * @see IMScript
 */
public class IMMessageWrapper
  extends IMScript
{

    public static final String MISSING = "MISSING";
    public static final String FULL = "FULL";
    public static final String WARN = "WARN";
    public static final String REMIND = "REMIND";
    public static final String INCOMPLETE = "INCOMPLETE";

  /**
   * Parse arguments for IMScript.
   * @param args - IMScript style argument list.
   * @param props - Properties to accept value parsed from args.
   * @return true on success.
   */
  protected boolean parseArguments(String args[], Properties props) {

    if (2 == args.length) {
      props.setProperty("repository", args[0]);
      props.setProperty("stat", args[1]);
      return true;
    }
    return false;
  }

  /**
   * Wraps the public IMMessage.save() method so that additional
   * processing can be performed based on the message type.
   *
   * @param command_props command argument properties
   * @param failed_count current failed count. Not used.
   * @return error code
   */
  protected int runCommand(Properties command_props, int failed_count) {

    Helper.DEBUG("IMMessageWrapper", "called with "+Helper.props2String(command_props));

    String repository = command_props.getProperty("repository");
    String stat = command_props.getProperty("stat");
    // The message key joins the status and repository name, e.g. stat "FULL" and repository "r1"
    // give "FULL_r1", so each repository holds one message per status.
    String key = stat +"_"+ repository;

    // For FULL and MISSING any existing message is deleted first, so a fresh message is always
    // created and nobody keeps an old acknowledgement.
    if (FULL.equals(stat) || MISSING.equals(stat)) {
      IMMessage.delete(key);
    }

    // Only WARN, REMIND, INCOMPLETE or other states can reach the re-notify path below with an
    // existing message.
    if (! IMMessage.exists(key)) {

      IMMessage msg = new IMMessage();
      msg.setCreator("RepositoryHandler");
      msg.setContent(new String[] { "<center>Warning<br>The repository \"" +repository+ "\" is in the \"" +stat+ "\" state.</center>" });
      msg.setGroups(new String[] { "Admin", "Support" });
      msg.save(key);
      return 0;
    }

    // Message already exists. Clear the acknowledgement of every
    // notified user not notified within the threshold period
    // (longer for WARN and REMIND).
    // Recall that this action will cause resend notifications.

	long duration = IMMessage.TIMEUNITMULTIPLIERS[2];
    // WARN and REMIND extend the window by a factor; both cannot hold at once, so at most one
    // factor applies.
    if (WARN.equals(stat)) {
      duration *= 7;
    }
    if (REMIND.equals(stat)) {
      duration *= 4;
    }

    long nowms = System.currentTimeMillis();
    // Duration is multiplied by 60000 here, so it is taken as minutes; a unit of 1440 would give a
    // one-day window, or seven days for WARN.
    long threshold = nowms - duration*60000;

    IMMessage msg = new IMMessage(key);
    for (String user: (Set<String>) msg.getNotifiedUsers()) {
      Long last = msg.whenNotified(user);
      // A user with no recorded notification time is always cleared; a user notified within the
      // window keeps the acknowledgement.
      if (last != null && last >= threshold) continue;
      msg.clearAcknowledge(user);
    }
    // Saves under the key the message was loaded with.
    msg.save();
    return 0;
  }

}
