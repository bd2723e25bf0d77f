/*
 * Forwards a stored study to a target device by queueing one network task per study object, then
 * writing an operator log line and releasing the study reference it took. forwardStudy builds a
 * forwarder and calls doForward, log and cleanup in that order. doForward runs checkAndInit,
 * collectFiles and isHighPriority in turn, and these fill in the study directory, the reference
 * id, the object set and the PbR file that later steps read. m_error is set only when
 * initialisation fails, and it decides whether log reports INFO or ERROR. forwardStudies repeats
 * this over a list and stops at the first study that fails.
 */
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class StudyForwarder {
    /**
     * Shared operator logger; log writes one line to it per forward attempt.
     */
    static Syslog operLogger = new Syslog("StudyForwarder", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));

    String m_study;
    boolean m_keepSendingUpdates;
    String m_target;
    String m_user;
    Vector<String> m_rules;
    String m_studyDir;
    String m_error;
    String m_pid;
    /**
     * A TreeSet, so object names come out sorted and without duplicates; it stays null until
     * collectFiles runs.
     */
    Collection<String> m_objects;
    /**
     * The first PbR object found. It picks the priority and is passed with -r as the dependency of
     * every other object.
     */
    String m_pbrFile;


    private StudyForwarder(String study, String target, String user, boolean keepSendingUpdates, Collection<String> rules) {
        m_study = study;
        m_target = target;
        m_user = user;
        m_keepSendingUpdates = keepSendingUpdates;
        m_rules = null;
        m_studyDir = null;
        m_pbrFile = null;
        m_objects = null;
        m_error = null;

        if (rules != null) {
            // The rules are copied. Null rules mean every non-hidden file in the study directory
            // is forwarded.
            m_rules = new Vector<String>(rules);
        }

        // m_pid stays null until checkAndInit creates an id, so cleanup can tell whether a
        // reference may exist.
        m_pid = null;
    }


    /**
     * Resolves the study directory and registers a "forward_" reference on the study. It returns
     * false with m_error set if the directory is missing or the study's counter does not already
     * exist (MUST_EXIST).
     */
    private boolean checkAndInit() {
        m_studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        if (m_studyDir == null || !(new File(m_studyDir)).exists()) {
            m_error = "The study directory does not exist";
            return false;
        }

        m_pid = "" + Helper.getCounter();
        if (!ReferenceCounter.addReference("STUDYDB", m_study, "forward_" + m_pid, ReferenceCounter.MUST_EXIST)) {
            m_error = "Reference Counter for the study study does not exist";
            return false;
        }

        return true;
    }


    /**
     * Removes the reference added by checkAndInit. It does nothing if no id was ever created.
     */
    public void cleanup() {
        if (m_pid == null) {
            return;
        }
        ReferenceCounter.removeReference("STUDYDB", m_study, "forward_" + m_pid);
    }


    /**
     * With rules, the objects come from StudyToolbox and the PbR is the first in sorted order.
     * Without rules, every entry not starting with "." is taken and the PbR is the first in
     * listing order. The method returns true in both paths.
     */
    public boolean collectFiles() {
        m_objects = new TreeSet<String>();
        String studyObjects[];

        if (m_rules != null) {
            StudyToolbox.collectObjectsByRules(m_study, m_rules, m_objects, null);
            /* the first PbR object is used to determine the priority */
            for (String obj : m_objects) {
                if (obj.startsWith("PbR.")) {
                    m_pbrFile = obj;
                    break;
                }
            }
            return true;
        }

        // list() gives null for an unreadable directory; the set then stays empty and doForward
        // queues no tasks.
        studyObjects = (new File(m_studyDir)).list();
        if (studyObjects != null) {
            for (int i = 0; i < studyObjects.length; i++) {
                if (studyObjects[i].startsWith(".")) { /* skip hidden files */
                    continue;
                }
                if (studyObjects[i].startsWith("PbR.") && m_pbrFile == null) {
                    m_pbrFile = studyObjects[i];
                }
                m_objects.add(studyObjects[i]);
            }
        }

        return true;
    }


    /**
     * The database decides first: if the study has a row, the result is PRIORITY == 10 and the PbR
     * file is never read. An SQLException is swallowed and falls through to the file check.
     */
    boolean isHighPriority() {
        ResultSet mysqlrs;
        PreparedStatement mysqlStmt;
        int priority;

        try {
            mysqlStmt = IMEnv.getDB().prepareStatement("select PRIORITY from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
            try {
                mysqlStmt.setString(1, m_study);
                mysqlrs = mysqlStmt.executeQuery();
                if (mysqlrs.next()) {
                    priority = mysqlrs.getInt("PRIORITY");
                    mysqlrs.close();
                    return priority == 10;
                }
                mysqlrs.close();
            } finally {
                mysqlStmt.close();
            }
        } catch (SQLException sqle) {
        }


        if (m_pbrFile == null) {
            return false;
        }

        // Runs dcmdump printing tag 0032,000c of the PbR file. Output containing "HIGH" means high
        // priority; null output counts as normal.
        String args[] = new String[4];
        args[0] = IMEnv.getEnv("DCMTK_HOME") + "/bin/dcmdump";
        args[1] = "+P";
        args[2] = "0032,000c";
        args[3] = m_studyDir + "/" + m_pbrFile;
        String output = Helper.runCommand(args);
        if (output == null) {
            return false;
        }
        return output.indexOf("HIGH") != -1;
    }


    /**
     * A failed init or collection returns false before any task is queued.
     */
    public boolean doForward(String infoId, String message) {
        String priority;
        String command;
        boolean highPriority;
        String rulesFile;
        StringBuffer buf;

        if (!checkAndInit()) {
            return false;
        }

        if (!collectFiles()) {
            return false;
        }

        highPriority = isHighPriority();
        // The PbR object gets a code one below the others. For example, a high-priority study with
        // PbR.1 and CT.2 queues PbR.1 at 0075 and CT.2 at 0076 with -r PbR.1; a normal one uses
        // 0194 and 0195.
        priority = (highPriority) ? "0076" : "0195";

        // If the target is not yet among the whitespace-separated ForwardDevices, it is added via
        // --fwddevice. Otherwise an empty legacy rules file is created when absent. Either way the
        // current rules are then appended to .info/fwdrules.<target>, and an IMException or
        // IOException aborts the forward.
        if (m_keepSendingUpdates) {
            IMEnv.debugLog("Keep Sending Updates to " + m_target + " for " + m_study);
            try {
                StoreState ss = new StoreState(m_study);
                ss.load();
                rulesFile = m_studyDir + "/.info/fwdrules." + m_target; /* legacy rules file */
                boolean deviceMissing = true;
                String fwDevices = ss.getAttribute("ForwardDevices");
                if (fwDevices != null) {
                    StringTokenizer toks = new StringTokenizer(fwDevices);
                    while (toks.hasMoreTokens()) {
                        if (m_target.equals(toks.nextToken())) {
                            deviceMissing = false;
                        }
                    }
                }
                if (deviceMissing) {
                    IMEnv.debugLog(m_target + " needs to be added to ForwardDevices for " + m_study);
                    Vector<String> options = new Vector<String>();
                    options.add("--fwddevice");
                    options.add(m_target);
                    ss.modify(options);
                } else {
                    IMEnv.debugLog("Check and create legacy rules file for device " + m_target + " for " + m_study);
                    File rf = new File(rulesFile);
                    if (!rf.exists()) {
                        StudyToolbox.addRulesToFile(rulesFile, null);
                    }
                }
                StudyToolbox.addRulesToFile(rulesFile, m_rules);
            }
            catch (IMException imae) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        /* build the base command for ObjectForward: */
        command = "cases.ObjectForward -H \"" + m_target + "\" -u \"" + m_user + "\" -s \"" + m_study + "\" -i \"" + infoId + "\" -m \"" + message + "\"";

        for (String obj : m_objects) {
            buf = new StringBuffer();
            buf.append(command).append(" -o \"").append(obj).append("\"");

            String taskPriority = priority;
            // The PbR object itself has no -r. When a PbR exists, every other object adds a
            // reference on the PbR file keyed by object and target, and names that file with -r.
            if (obj.equals(m_pbrFile)) {
                taskPriority = (highPriority) ? "0075" : "0194";
            } else if (m_pbrFile != null) {
                ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_pbrFile, "fwd_" + obj + "_" + m_target);
                buf.append(" -r ").append(m_pbrFile);
            }

            // Each object becomes one separate task on the TASKD_NET_QUEUE queue.
            Helper.startTask(buf.toString(),
                    taskPriority,
                    "class",
                    IMEnv.getEnv("TASKD_NET_QUEUE"));
        }
        return true;
    }


    /**
     * Patient name and modality stay null if no row is found or SQL fails. The line holds user,
     * study, patient, modality, target, six dash placeholders and the error, logged at ERR level
     * when m_error is set.
     */
    void log() {
        StringBuffer buf;
        String pname = null;
        String modality = null;
        PreparedStatement mysqlStmt;
        ResultSet mysqlrs;

        try {
            mysqlStmt = IMEnv.getDB().prepareStatement("select PNAME, MODALITY from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
            try {
                mysqlStmt.setString(1, m_study);
                mysqlrs = mysqlStmt.executeQuery();
                if (mysqlrs.next()) {
                    pname = mysqlrs.getString("PNAME");
                    modality = mysqlrs.getString("MODALITY");
                }
                mysqlrs.close();
            } finally {
                mysqlStmt.close();
            }
        } catch (SQLException sqle) {
        }

        buf = new StringBuffer();
        buf.append((m_error == null ? "INFO" : "ERROR")).append(" STUDY fwd ").append(Syslog.logValue(m_user)).append(" - ");
        buf.append(Syslog.logValue(m_study)).append(" ");
        buf.append(Syslog.logValue(pname)).append(" ");
        buf.append(Syslog.logValue(modality)).append(" ");
        buf.append(Syslog.logValue(m_target)).append(" - - - - - - ");
        buf.append(Syslog.logValue(m_error));

        /* log the rules only if they were actually set */

        if (!(m_rules == null) && !(m_rules.contains("study"))) {
            StringBuffer ruleNames = new StringBuffer();
            Iterator<String> itr = m_rules.iterator();
            while (itr.hasNext()) {
                ruleNames.append("," + itr.next());
            }
            if (ruleNames.length() > 1) {
                buf.append(" ").append(Syslog.logValue(ruleNames.substring(1)));
            }
        }

        operLogger.syslog((m_error == null) ? Syslog.LOG_INFO : Syslog.LOG_ERR, buf.toString());
    }

    /**
     * log and cleanup run whatever doForward returns, so the reference is released on failure too.
     */
    public static boolean forwardStudy(String study, String target, String user, boolean keepSendingUpdates, Collection<String> rules) {
        StudyForwarder sf = new StudyForwarder(study, target, user, keepSendingUpdates, rules);
        boolean retVal = sf.doForward("fwd." + study + "." + target, "Error forwarding study to " + target + " (" + study + ")");
        sf.log();
        sf.cleanup();
        return retVal;
    }

    /**
     * reportsOnly narrows every study to the single rule "report"; otherwise rules are null and
     * whole directories are forwarded. Studies after a failing one are not attempted.
     */
    public static boolean forwardStudies(Collection<String> studyList, String target, String user, boolean keepSendingUpdates, boolean reportsOnly) {
        Vector<String> reportsOnlyRules = null;
        if (reportsOnly) {
            reportsOnlyRules = new Vector<String>();
            reportsOnlyRules.add("report");
        }

        for (String study : studyList) {
            if (!forwardStudy(study, target, user, keepSendingUpdates, reportsOnlyRules)) {
                return false;
            }
        }
        return true;
    }
}
