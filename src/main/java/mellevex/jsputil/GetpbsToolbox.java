/*
 * Builds the plain-text "# Key: value" header lines that the study viewer reads through
 * getpbs.jsp, each section returned as a string for the caller to concatenate. The worklist, user
 * and study parts draw on the database, repository files, the GUI configuration and request
 * parameters. getPerStudyPart calls getLastTime and the RedirectToolbox lookups to assemble
 * packed-study URLs pointing at herpa.jsp. getPrevNextPart walks a WorklistResult from its start.
 * getParGr only reformats strings.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static methods to provide info and process data for the viewer.
**/

public class GetpbsToolbox {


    /**
	 * Joins every String in <kbd>pg</kbd> as one.
	 * @param pg An array of strings
     * @return Joined string with a newline between the array elements
	**/
	public static String getParGr(String[] pg){
		StringBuffer dat = new StringBuffer("");

		// A null array gives null, while an empty array leaves the buffer empty and gives "".
		if (pg == null)
			return null;

		// Each element gets a leading newline, so the first character is dropped below;
		// {"a","","b"} becomes "\na\n\nb", then "a\n\nb", then "a\nb" once "\n\n" is replaced, and
		// any "\r" is removed.
		for (int i=0; i<pg.length; i++)
			dat.append("\n"+pg[i]);

		if (dat.length() == 0)
			return "";

		return Helper.replace(
		            Helper.replace(dat.substring(1), "\n\n", "\n")
		       ,"\r", "");
    } // getParGr


    /**
     * Returns the NextURL and PrevURL lines for the studies listed directly after and before
     * SYIUID, newline separated with no trailing newline, or "" when neither exists.
     */
    public static String getPrevNextPart(IMSession global, WorklistResult wr, String SYIUID, String maincontext, boolean showxPatMain) {

        String nextURL = null;
        String prevURL = null;

        String grNext = null;
        String grPrev = null;
        // State 0 means still searching for SYIUID, 1 means found, and 2 means the following study
        // has also been found.
        int state = 0;

        // Rewinds the result so the scan starts at the first row, whatever position earlier reads
        // left it at.
        wr.reset();

loop:
        while (state != 2  &&  wr.next()) {

            // Rows whose STAT starts with "-" are skipped, so they never become a previous or next
            // neighbour.
            if (!wr.getValue("STAT", "").startsWith("-")) {

                String listedUid = wr.getValue("SYUI", "");

                if (!(state == 0)) {
                    if (!(state == 1)) {
                        break loop;
                    }
                    grNext = listedUid;
                    state = 2;
                    break loop;
                }

                // Before the match, grPrev keeps being overwritten, so it ends as the last listed
                // study ahead of SYIUID; for rows A, B (SYIUID), C this gives grPrev=A and
                // grNext=C.
                if (!SYIUID.equals(listedUid)) {
                    // found something before
                    grPrev = listedUid;
                }
                else state = 1;
            }
        }

        // If SYIUID is never listed, state stays 0 and no URL is produced, even though grPrev was
        // set.
        if (state>=1) {
            // showxPatMain selects the cExpMain parameter instead of cGr for the target study.
            if (grPrev != null) prevURL = "/cases/getpbs.jsp?" + (showxPatMain? "cExpMain=":"cGr=") + grPrev + "&cContext=" + maincontext + "&cPrevNext=true" + "&cClone=false";
            if (grNext != null) nextURL = "/cases/getpbs.jsp?" + (showxPatMain? "cExpMain=":"cGr=") + grNext + "&cContext=" + maincontext + "&cPrevNext=true" + "&cClone=false";
        }

		String prevNext = "";
		if (nextURL  != null) prevNext += "\n# NextURL: "+nextURL;
		if (prevURL != null) prevNext += "\n# PrevURL: "+prevURL;
	    if (prevNext.length()>0) prevNext = prevNext.substring(1);
	    return prevNext;
    } // getPrevNextPart();



  /**
   * Returns "# Radiologists: " with the user names of the configured groups joined by "|", for
   * example "alice|bob", and a trailing newline.
   */
  public static String getRadiologistsPart() {
    String r="";
    try {
      Connection con = IMEnv.getDB();
      final String radiologistGroups[] =
        IMProperties.readValuesFromFile (IMEnv.GUI_CONF, "RadiologistGroups", new String[]{"Radiologist"});

      // With no groups configured the whole line is omitted; without the file entry the default
      // group "Radiologist" applies.
      if (radiologistGroups == null || radiologistGroups.length == 0) return "";

      // The group names are put into the SQL text as quoted literals rather than bound parameters.
      String sql = "select distinct USERNAME from " + IMEnv.getEnv("ACCESSTBL") + " where AGROUP in ('"+IMProperties.assemble(radiologistGroups,"', '")+"') order by USERNAME";
      try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) r += "|"+rs.getString("USERNAME");
      }
    } catch (SQLException e) { Helper.DEBUG("getpbs.jsp", Helper.throwable2String(e)); }
    // On an SQL error the exception is only logged, and the line is still returned with whatever
    // names were read.
    if (r.length()>0) r = r.substring(1);
	return "# Radiologists: "+r+"\n";
  } // getRadiologistsPart() 

  
  
  /**
   * Same as getRadiologistsPart, but for the TranscriptionistGroups entry, defaulting to
   * "Transcriptionist".
   */
  public static String getTranscriptionistsPart() {
    final String grp[] =
      IMProperties.readValuesFromFile (
        IMEnv.GUI_CONF,
        "TranscriptionistGroups",
        new String[]{"Transcriptionist"}
      );
    if (grp == null || grp.length == 0) return "";
    StringBuffer r = new StringBuffer();
    try {
      final String sql = "select distinct USERNAME from " + IMEnv.getEnv("ACCESSTBL") + " where AGROUP in ('"+IMProperties.assemble(grp,"', '")+"') order by USERNAME";
      try (final PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
           final ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) r.append ("|").append(rs.getString("USERNAME"));
      }
    } catch (SQLException e) {
      Helper.DEBUG("getpbs.jsp", Helper.throwable2String(e));
    }
    return "# Transcriptionists: " + (r.length()==0?"":r.substring(1)) + "\n";
  } // getTranscriptionistsPart()
  
  
  
    /**
     * Returns the newest modification time in milliseconds among the study's image objects
     * (nonzero rows and columns) whose files exist in the repository, or 0 when there are none.
     */
    public static long getLastTime (String SYIUID)
      throws SQLException {
      long retMax = 0;
      final String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, SYIUID) + "/";
      final String sql =
        "select FNAME from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0 " +
         "ORDER BY SOPIUID";
      // Closing the statement also closes imgRS.
      try (final PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
        stmt.setString(1, SYIUID);
        final ResultSet imgRS = stmt.executeQuery();
        while (imgRS.next()) {
          String fname = imgRS.getString("FNAME");
          final File f = new File(path+fname);
          if (f.exists()) {
            final long time = f.lastModified();
            // Files that are missing are skipped rather than treated as errors.
            if (time > retMax)
              retMax = time;
          }
        }
      }
      return retMax;
    } // getLastTime()



    /**
     * @return "# +patient, +studydate, +packedURL, +packedNo, +Modality"
    **/
    public static String getPerStudyPart (IMSession global, final String SYIUID)
      throws SQLException,IMException {
      // These request flags choose which extra patient lines appear and which URL label is
      // written.
      final boolean dictate = "true".equals(global.imRequest.getVal("cDictate")),
                    changed = "true".equals(global.imRequest.getVal("cEditReport")),
                    transcribe = "true".equals(global.imRequest.getVal("cTranscribe"));
      String modality = null;
      long lastFileDate = getLastTime ( SYIUID );
      StringBuffer studyPart= new StringBuffer();

      // Patient info:
      final String pbsSQL = "select STYIUID,THEDATE,THETIME,MODALITY,PNAME,PID,PSEX,PBDATE,ACCNO,REFPHNAME,STYDESCR,THERAD,PSTYIUID,MAINST from Dcstudy WHERE STYIUID=?";
      // packedNo:
      final String packedNoSQL = "select COUNT(*) as N from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
      // The request URI must contain "getpbs.jsp"; otherwise indexOf returns -1 and substring
      // throws.
      final String servletPath = global.request.getRequestURI(); // such as /mellevex/cases/getpbs.jsp
      // This keeps the URI up to getpbs.jsp, for example "/mellevex/cases/", so that herpa.jsp
      // resolves beside it.
      final String myHostEnd = servletPath.substring(0, servletPath.indexOf("getpbs.jsp"));
      final String myHost = global.httpx_host+myHostEnd;
      // Closing the statements closes their result sets.
      try (final PreparedStatement pbsR = IMEnv.getDB().prepareStatement(pbsSQL);
           final PreparedStatement packedNoS = IMEnv.getDB().prepareStatement(packedNoSQL)) {
        pbsR.setString(1, SYIUID);
        packedNoS.setString(1, SYIUID);
        final ResultSet pbsRS = pbsR.executeQuery(),
                  packedNoRS = packedNoS.executeQuery();
        // Without a Dcstudy row for SYIUID nothing is appended and "" is returned.
        if (pbsRS.next()) {
          final String pname = pbsRS.getString("PNAME"), date;

          modality = pbsRS.getString("MODALITY");
          date = pbsRS.getString("THEDATE");
          String packedNo = "0";
          // packedNo stays "0" if the count query returns no row.
          if (packedNoRS.next()) packedNo = packedNoRS.getString("N");
              
          {
            // Spaces become underscores and an empty or null name becomes "-", so the name is one
            // token in the syslog line.
            final String name = null!=pname&&!"".equals(pname)
              ?pname.replace(' ', '_')
              :"-";
              
            // Modality:
            studyPart.
            append("# Modality")
            .append(": ").
            append(modality).
            append("\n");
            
            final String closestRedirectHost = RedirectToolbox.getClosestRedirectHostForStudy(global, SYIUID);
            final String closestRedirect = RedirectToolbox.getClosestRedirectForStudy(global, SYIUID);
            // ServerLocal is written only when both a redirect host and a redirect are found.
            if (null != closestRedirectHost) {
              boolean byDefault = RedirectToolbox.isRedirectLocalByDefault(global, closestRedirectHost);
              if (null != closestRedirect) {
                // found in table or derived by default
                if (byDefault) studyPart.append ("# ServerLocal: true\n");
                else           studyPart.append ("# ServerLocal: false\n");
              }
            }

            if (dictate) {
              studyPart.append("# PatientsName: ").append(pname==null?"":pname).append("\n");
              studyPart.append("# StudyDate: ").append(date==null?"":date).append("\n");
            }
            
            // The edit-report and transcribe modes get the full patient and order details, not
            // only name and date.
            if (changed || transcribe) {
              studyPart.append("# PatientsName: ").append(pname==null?"":pname).append("\n");
              studyPart.append("# StudyDate: ").append(date==null?"":date).append("\n");
              String s = pbsRS.getString("THETIME");
              studyPart.append("# StudyTime: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("PID");
              studyPart.append("# PatientID: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("PSEX");
              studyPart.append("# PatientsSex: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("PBDATE");
              studyPart.append("# BirthDate: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("ACCNO");
              studyPart.append("# OrderNr: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("REFPHNAME");
              studyPart.append("# Referrer: ").append(s==null?"":s).append("\n");
              s = pbsRS.getString("STYDESCR");
              studyPart.append("# Reason: ").append(s==null?"":s).append("\n");
            }

            // A negative MAINST adds the proposed study UID.
            if (pbsRS.getInt("MAINST") < 0) {
              String s = pbsRS.getString("PSTYIUID");
              studyPart.append("# ProposedStudyIUID: ").append(s==null?"":s).append("\n");
            }
                    
            // syslog open
            final Syslog sl = new Syslog("getpbs", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
            final StringBuffer infoString = new StringBuffer();
            
            infoString.
            append(global.regID).
            append(" - ").
            append(SYIUID).
            append(" ").
            append(name).
            append(" ").
            append(modality);
            
            if (null!=closestRedirect) 
              infoString.append(" ").append(closestRedirect);
              
            sl.syslog(Syslog.LOG_INFO, "INFO STUDY open "+infoString+" - - - - - - - -");
            
            // set up labels and prefixes
            String packedPfx = "# Packed: ", packedURLPfx = "# StudyURL: ";
            // The later checks override the earlier ones, so transcribe outranks changed, which
            // outranks dictate; with dictate and transcribe both set, the labels are "# Packed: "
            // and "# TranscribeURL: ".
            if (dictate) {
              packedPfx = "# Dictate: ";
              packedURLPfx = "# DictationURL: ";
            }		
            if (changed) {
              packedPfx = "# Packed: ";
              packedURLPfx = "# EditReportURL: ";
            }		
            if (transcribe) {
              packedPfx = "# Packed: ";
              packedURLPfx = "# TranscribeURL: ";
            }

            // assemble reply
                studyPart.append(packedPfx).append(myHost);
                // The t value from getLastTime changes whenever an image file is rewritten, so the
                // URL changes with it.
                studyPart.append("herpa.jsp?f=").append(SYIUID).
                append("&nImgs=").append(packedNo).append("&t=").append(lastFileDate).
                append("\n");

                // With a redirect, the second URL points at the redirect base plus this
                // application's path, and it carries ParentSession so the session can be linked.
                studyPart.append(packedURLPfx).
                append( closestRedirect != null ? (closestRedirect + myHostEnd) : myHost);
                studyPart.append("herpa.jsp?f=").append(SYIUID).
                append("&nImgs=").append(packedNo).append("&t=").append(lastFileDate).
                append((transcribe ? "&cTranscribe=true" : "")).
                append((changed ? "&cEditReport=true" : "")).
                append( (closestRedirect != null ? ("&ParentSession="+global.regCookie) : "")).
                append("\n");
            
            
            // The Changed line is added only when the study is marked as changed.
            if (IMTypeCHGD.isIndicatedAsChanged(SYIUID))
              studyPart.append("# Changed").append(": true\n");

            studyPart.append("# PackedNo").append(": ").append(packedNo).append("\n");
          }
        }
      }
        
      // The part lists Modality, optional ServerLocal and patient lines, the two URL lines,
      // optional Changed, and then PackedNo.
      return studyPart.toString();
    } // getPerStudyPart()


}
