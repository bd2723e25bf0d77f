package mellevex.jsputil;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helper methods for editing studies.
**/
public class EditToolbox {

  /**
   * Returns true if study has been retrieved ("Retrieved=yes" or "FromQR=yes").
  **/
  public static boolean isRetrieved (StoreState SS) {
      // Both flags use the exact lowercase string "yes"; putting the constant first means a
      // missing attribute gives false instead of an exception.
      final String RET = "yes";
      return RET.equals( SS.getAttribute("Retrieved") ) ||
             RET.equals( SS.getAttribute("FromQR") ); 
  }

  /**
   * Throws exception if study with given <kbd>styiuid</kbd> is not editable.
   * @param styiuid SYIUID value
   * @param patient Patient's name
   * @param callingProgram Name of the calling program
  **/
  public static void isStudyEditable (String styiuid, String patient, String callingProgram)
    throws IMGeneralException {
    final String ERROR_RETRIEVED ="Prior study";
    StoreState SS = new StoreState(styiuid);
    // A state that fails to load is ignored, so the study then counts as editable unless
    // "DontEdit" was already set.
    try { SS.load(); } catch (IMException e) { }
    if ("yes".equals(SS.getAttribute("DontEdit"))) {
      // The retrieved case is checked first, so a study that is both retrieved and edit-disabled
      // reports the retrieved message.
      if (isRetrieved(SS))
        throw new IMGeneralException (
          "<center>" +
          "Can't edit study of " + patient + "." +
          "<BR><font size=-1>(" + styiuid + ")</font><p>" +
          "The study is retrieved from the Archive.&nbsp;&nbsp;" +
          "</center>", "cases/index.jsp", "Edit Error (" + ERROR_RETRIEVED + ")", callingProgram); 
      else
        throw new IMGeneralException (
          "<center>" +
          "Can't edit study of " + patient + "." +
          "<BR><font size=-1>(" + styiuid + ")</font><p> " +
          "Editing this study is disabled on this server." +
          "</center>", "cases/index.jsp", "Edit Error (Edit disabled)", callingProgram);
    }
  }


  /** This is a cache of valid database field names for all database table fields. **/
  static final Set<String> DBFIELDSET = new HashSet<String>();
  // initialize the cache
  static {
    // This runs once when the class loads; an SQL failure becomes a RuntimeException, which makes
    // the class itself fail to initialise.
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      ResultSet rs = stmt.executeQuery(
        "select COLID from Dctables where TABLENAME in (\'Dcstudy\', \'Dcobject\')"
      );
      while (rs.next()) DBFIELDSET.add(rs.getString("COLID"));
      stmt.close();
    } catch (SQLException e) { throw new RuntimeException (Helper.throwable2String(e)); }
  }

  /** Fields that can be chosen with a select button. **/
  public static final String[] selectFields = new String[] {"PAID", "PANM", "PHRF", "PHRD", "PHPR"};


  /**
   * Returns true if field is <em>not</em> a valid database field name for the objects or the
   * studies table.
  **/
  public static boolean fromDicom (String Field)
    { return ! DBFIELDSET.contains(Field); }


  /**
   * Returns true if property has flag "select".
   * PAID and PANM always have it; PHRF, PHRD and PHPR only if their
   * value list file does not contain several lines.
  **/
  public static boolean isSelect (String prop) {

    // For PHRF, PHRD and PHPR the method falls through to the final return true unless the list
    // file has a newline.
    if ( "PAID".equals(prop) || "PANM".equals(prop) ) return true;

    else if ( "PHRF".equals(prop) || "PHRD".equals(prop) || "PHPR".equals(prop) ) {
      // prevent value list
      String v = Helper.readTextFile( IMEnv.getEnv("CONF") + "/" + prop + ".lst" );
      // A missing or single-line list file keeps the select flag, and any newline drops it, so
      // even a one-line file that ends in a newline returns false.
      if ( null != v && -1 != v.indexOf('\n') ) return false;
    }

    else return false;

    return true;
  }


  /**
   * @param item a DicomItem like a Dataset
   * @param field a database field like 'PANM', 'FREQTEST' ...
   * @param customMapping Mapping to apply.
   * @return the DICOM value for <kbd>field</kbd>.
  **/
   public static String getValue (DicomItem item, String field, IMFieldManager customMapping) {
    try {
      String val = "";
      String dcm = customMapping.getDicomTag(field);
      // The mapping may join several DICOM tags with "_", such as "0010,0010_0010,0020", and each
      // tag gives one part of the result.
      StringTokenizer st = new StringTokenizer(dcm,"_");
      while (st.hasMoreTokens()) {
        String ftoken = st.nextToken();
        String s;
        int pos = ftoken.indexOf(",");
        // A token without a comma still adds an empty part, so the positions of the parts match
        // the tokens of the mapping.
        if (pos==-1) s = "";
        else {
          String group = ftoken.substring(0,pos);
          String element = ftoken.substring(pos+1);
          // Group and element are hexadecimal; a bad number or a null mapping ends in the catch
          // and returns null.
          s = item.getElementValue(Integer.parseInt(group,16), Integer.parseInt(element,16));
          if (s==null) s = "";
        }
        val = val+"_"+s;
      }
      // val is empty only when the mapping had no tokens; otherwise the leading "_" is cut off, so
      // two empty tags give "_".
      if ("".equals(val)) val = null;
      else val = val.substring(1);

      return val;
    } catch (Throwable t) { return null; }
  } // getValue()



  /**
   * Parses DICOM stream <kbd>rawData</kbd> and determines if Study has
   * a report (f215,1031 or f215,1032).<br>
   * @param rawData A DICOM stream
   * @return true if a report is found
  **/
  public static boolean hasReport (String rawData) {
    if (rawData==null) return false;
    // This parses the whole stream only to test for either report sequence; a cast fails if the
    // element is not a sequence.
    DicomItem currentDataset = DicomFile.createDicomFile(new DicomParser(rawData)).getDicomParser().getDataset();
    DicomSequence pbs = (DicomSequence) currentDataset.getElement(0xf215,0x1031);
    DicomSequence pbs_ul = (DicomSequence) currentDataset.getElement(0xf215,0x1032);
    if ((pbs==null) && (pbs_ul==null)) return false;
    else return true;
  }


  /**
   * Runs <kbd>herelo</kbd> and parses the output. Returns output as Properties,
   * including "HasReport", or <kbd>null</kbd> on errors.
  **/
  public static Properties callHerelo (String dataStream, boolean keepSpaces) {
    Properties p = null;
    boolean hasReport = false;
    try {
      final Process herelo =
        Runtime.getRuntime().exec (
          new String [] {
            IMEnv.getEnv ("DCVIEWER_HOME") + "/herelo",
            "-d",
            dataStream
          }, null
        );
      final BufferedReader bf =
        new BufferedReader (
          new InputStreamReader (
            herelo.getInputStream()
          )
        );
      String line = null;
      p = new Properties();
      // Only lines starting with "(" are read, with the tag at characters 1 to 9 and the value
      // from character 15, so "(f215,1031)" style output is expected.
      while (null != (line = bf.readLine())) {
        // A line shorter than 15 characters throws inside this try and is skipped without stopping
        // the loop.
        try {
          if (!keepSpaces) line = line.trim();
          if (line.startsWith("(")) {
            String prop = line.substring(1,10);
            String value = line.substring(15);
            if (!"Empty Value".equals(value)) {
              // add only first value
              if (!p.containsKey(prop))
                p.setProperty(prop, value);
            }
	    // The report flag is set even when the value is "Empty Value", because this check sits
	    // outside the value test.
	    if ("f215,1031".equals(prop) || "f215,1032".equals(prop))
	      hasReport = true;
          }
        } catch (Throwable ignore) { }
      }
      // The process is destroyed only after its output has been read to the end, so all its lines
      // are counted.
      herelo.destroy();
    } catch (Throwable excp) {
      // return null by errors
      p = null;
    }

    // "HasReport" is added after the loop, so it replaces any tag line with that name.
    if (p != null) p.setProperty("HasReport", "" + hasReport);
    return p;
  } // callHerelo()




  public static void printCopyStudy (IMSession global, String[] copyFields, String formName) throws IOException {
    String fields = "";
    // The fields are joined with "_" and the leading "_" is removed; with no fields the cFields
    // parameter is left out.
    for (int i=0; i<copyFields.length; i++) fields += "_"+copyFields[i];
    if (!"".equals(fields)) fields = "&cFields="+Helper.URLEncode(fields.substring(1));
    global.out.
      print("&nbsp;&nbsp;<A");
    global.out.print(
        " href=\"javascript:openSelect(\'groupselect.jsp?cFormName="+formName);
    global.out.print(fields+"', 600)\"");
    global.out.
        print(" onMouseOver=\"window.status=\'Copy user\'; return true;\">");
    // The escaped quotes become \" in the output so that they stay valid inside the JavaScript
    // string built by getJsImage.
    global.out.println(Button.getJsImage(global, "dotdot", 18, 18, " align=top alt=\\\"Copy patient\\\""));
    global.out.print("</A>");
  } // printCopyStudy()




    public static String getValue (String Field, boolean emptySCHD, DicomItem currentDataset, Result cr, IMFieldManager customMapping) {
      String val = "";
      // An empty SCHD is filled with the current time, split into date and time, for example
      // "20240101_1230".
      if (emptySCHD && "SCHD".equals(Field)) {
        try {
          val = Helper.longToDateTime ( System.currentTimeMillis() );
          val = val.substring(0, 8) + "_" + val.substring(8);
        } catch (Throwable t) { }
      } else if (fromDicom(Field)) {
        val = getValue(currentDataset, Field, customMapping);
      }
      else val = cr.getValue(Field);
      return val;
    } // getValue()



  // --- --- static select button calls --- --- ---

  public static void printSelectButton (
    IMSession global, String Field, String formName, String val, String altText) throws IOException {

    // A null value is sent as an empty cValue instead of the text "null".
    if (val==null) val="";
    // call for table or value list
    global.out.
        print("<A href=\"javascript:"+
            "openSelect(\'editselect.jsp?cField="+Field+
                "&cFormName="+formName+
                "&cValue="+Helper.URLEncode(val)+"', 460)"+
              "\">");

    global.out.println(Button.getJsImage(global, "dotdot", 18, 18,
        " align=top vspace=3 hspace=2 alt=\\\""+altText+"\\\""));
    global.out.println("</a>");
  } // printSelectButton()



  /** @return number of not NULL elements in the array **/
  public static int getNumOfValidValues (String[] value) {
    if (value==null) return 0;
    int ret = 0;
    for (int i=0; i<value.length; i++) {
      if (value[i]!=null) ret++;
    }
    return ret;
  } // getNumOfValidValues()



  /** adds all not NULL elements in value to array to, starting at offset toStart **/
  public static int addValidValuesToArray (String[] value, String[] to, int toStart) {
    if (value==null) return toStart;
    for (int i=0; i<value.length; i++) {
      // toStart advances only for non-null entries, and the new offset is returned so that calls
      // can be chained.
      if (value[i]!=null) to[toStart++] = value[i];
    }
    return toStart;
  } // addValidValuesToArray()



  /** adds not NULL values in arrays add1 and add2 to a new array **/
  public static String[] addArrays (String[] add1, String[] add2) {
    // The array is sized from the non-null counts, so every slot is filled; for example {a,null}
    // and {b} give {a,b}.
    String[] a = new String [getNumOfValidValues(add1)+getNumOfValidValues(add2)];
    // The values of add1 are copied first, and those of add2 follow at the offset that the first
    // call returns.
    addValidValuesToArray(add2,a,addValidValuesToArray(add1,a,0));
    return a;
  } // addArrays()


}
