/*
 * Fetches study records from a remote host by running an external find script, then caches them as
 * a text-file result. createTextFile writes a query dump built from the filters and runs the
 * script with the host, dump file and row limit. It parses the output lines into rows and stores
 * them with Cancelled and Host metadata through writeContent. checkTextFile reuses a cached file
 * only when it also matches the current filters and host, and readContent restores the cancelled
 * flag. filterContent keeps rows whose every column passes checkValue, with RSRC computed from the
 * host.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class QRResult extends TextFileResult implements Limited {
  /**
   * Set when the script prints a CANCELLED line, and stored as metadata so a reloaded result keeps
   * it.
   */
  boolean m_isCancelled;
  String m_host;
  int m_limit;

  /**
   * One tag per field, parallel to m_fields; createTextFile builds it before any row is parsed.
   */
  String[] m_tags;

  // **********************************************************************************************

  private void addRowToContent(Properties props, Vector<String[]> content) {

    String[] row = new String[m_fields.length];
    for (int i=0; i<m_fields.length; i++) {
      String fieldValue = null;
      try {
	// A tag with an underscore names two tags whose values are joined: tags A_B with values x and
	// y give "x_y". If only A is present the value is just x, and if A is missing the field is
	// null.
	int index = m_tags[i].indexOf("_");
        if (index==-1) {
	  fieldValue = props.getProperty(m_tags[i]);
        } else {
	  // Check for composite date
	  fieldValue = props.getProperty(m_tags[i].substring(0, index));
	  if (fieldValue != null) {
	    String secondValue = props.getProperty(m_tags[i].substring(index+1));
            if (secondValue != null) {
              fieldValue += "_" + secondValue;
            }
	  }
        }
      } catch (Throwable th) {
      }
      row[i] = fieldValue;
    }
    content.add(row);
  }

  // **********************************************************************************************

  protected boolean generateResult() {
    DEBUG("QRResult::generateResult()");
    if (m_content == null) {
      DEBUG("QRResult::generateResult() returns false");
      return false;
    }
    // Exposes the whole parsed content as the row window, with no row current yet.
    m_firstRow = 0;
    m_endRow = m_content.length;
    m_currentRow = -1;
    return true;
  }

  // **********************************************************************************************
  // **********************************************************************************************
  // **********************************************************************************************

  protected boolean createTextFile() {
    m_isCancelled = false;
    if (m_host==null) {
      return false;
    }

    m_tags = new String[m_fields.length];
    IMFieldManager fm = (IMFieldManager)m_fieldManager;

    // Cloned so the blank entries added below leave m_filters untouched.
    Properties filters = (Properties)m_filters.clone();
    for (int i=0; i<m_fields.length; i++) {
      if ("DATE".equals(m_fields[i])) {
	m_tags[i] = "0008,0020_0008,0030";
      } else {
        m_tags[i] = fm.getDicomTag(m_fields[i]);
      }
      // Each requested field without a filter gets an empty value so the query names it as well;
      // SYUI is always added the same way.
      if (!filters.containsKey(m_fields[i])) {
	filters.setProperty(m_fields[i], "");
      }
    }

    if (!filters.containsKey("SYUI")) {
      filters.setProperty("SYUI", "");
    }

    // The name includes the result ID, so each result writes its own query file under TMP.
    String dumpFile = IMEnv.getEnv("TMP")+"/qr."+m_resultID+".dmp";
    try {
      FileWriter fw = new FileWriter(dumpFile);
      fw.write("(0008,0052) CS [STUDY]\n");
      fw.write(fm.getDicomQuery(filters)); 
      fw.close(); 
    } catch (IOException e) {
      DEBUG(Helper.throwable2String(e));
      return false;
    }
    
    // The script runs as find.sh -h host -f dumpfile -l limit, and HOME is its only environment
    // variable.
    Vector command = new Vector();
    command.add(IMEnv.getEnv("QR_HOME")+"/find.sh");
    command.add("-h");
    command.add(m_host);
    command.add("-f");
    command.add(dumpFile);
    command.add("-l");
    command.add(""+m_limit);

    String[] env = new String[]{"HOME="+IMEnv.getEnv("HOME")};

    BufferedReader reader = null;
    Process proc = null;

    try {
      proc = java.lang.Runtime.getRuntime().exec((String[])command.toArray(new String[0]), env);
    } catch (IOException e) {
      DEBUG(Helper.throwable2String(e));
      Helper.writeTextFile(dumpFile, null);
      return false;
    }

    reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    String inLine = null;
    
    Vector content = new Vector();
    Properties props = new Properties();
    try {
      while (null != (inLine = reader.readLine())) {
	// Each RESPONSE: line closes the record gathered so far, and the last record is flushed after
	// the loop. N responses therefore yield N rows, and an empty record adds no row.
	if (inLine.startsWith("RESPONSE: ")) {
	  if (!props.isEmpty()) {
	    addRowToContent(props, content);
	    props.clear();
	  }
	} else if (inLine.startsWith("CANCELLED")) {
	  m_isCancelled = true;
        } else if (inLine.startsWith("(")) {
	  String tagName = null;
	  String fieldValue = null;
	  try {
	    // Columns are fixed: for a line like "(gggg,eeee) VR [value]" the tag is the nine
	    // characters inside the first parentheses. The value part starts at index 15, after the
	    // two-letter VR and its space.
	    tagName = inLine.substring(1, 10);
	    String remainder = inLine.substring(15);
            // A value part that starts with "(" is stored as empty, a bracketed one is taken
            // between its brackets, and anything else runs up to its first space.
            if (remainder.startsWith("(")) {
              fieldValue = "";
            } else if (remainder.startsWith("[")) {
	      int i = inLine.indexOf("[");
	      int j = inLine.indexOf("]", i);
              // The bracketed text is j-i-1 characters long, so an odd j-i means an even length,
              // and then a trailing space is dropped: "[ABC ]" has i=0 and j=5, giving "ABC".
              if ((((j-i)&1)==1) && (inLine.charAt(j-1)==' ')) {
                fieldValue = inLine.substring(i+1, j-1);
              } else {
                fieldValue = inLine.substring(i+1, j);
              }
            } else {
	      int i = remainder.indexOf(" ");
              if (i==-1) {
                fieldValue = remainder;
              } else {
                fieldValue = remainder.substring(0, i);
              }
            }
        
	  } catch (Throwable th) {
          }
	  // A line too short for these offsets throws before fieldValue is set, so nothing is stored
	  // for it.
	  if ((tagName!=null)&&(fieldValue!=null)) {
            props.setProperty(tagName, fieldValue);
          }
        }
      }
    } catch (IOException e) {
      DEBUG(Helper.throwable2String(e));
    }
    // The process is destroyed once its output ends or reading fails.
    proc.destroy();

    if (!props.isEmpty()) {
      addRowToContent(props, content);
    }

    m_content = (String[][])content.toArray(new String[0][]);
    Helper.writeTextFile(dumpFile, null); 

    // isRightHost and readContent later read back the Host and Cancelled values stored here.
    m_metaData.setFields(m_fields);
    m_metaData.setMetaValue("Cancelled", ""+m_isCancelled);
    m_metaData.setMetaValue("Host", m_host);
    
    writeContent();
    return true;
  }

  // **********************************************************************************************

  protected boolean checkTextFile() {
    // A cached file is reused only if the base check passes, it was filtered with the current
    // filters and it came from the same host.
    return super.checkTextFile() && isFilteredCorrectly() && isRightHost();
  }

  // **********************************************************************************************

  protected boolean isRightHost() {
    if (m_resultID==null) {
      DEBUG("TextFileResult::isFilteredCorrectly() m_resultID is null -> false");
      return false;
    }
    if (m_metaData==null) {
      DEBUG("TextFileResult::isFilteredCorrectly() m_metaData is null -> false");
      return false;
    }
    if (m_host==null) {
      return false;
    }
    return (m_host.equals(m_metaData.getMetaValue("Host")));
  }

  // **********************************************************************************************

  protected void readContent() {
    super.readContent();
    if(m_metaData != null) {
      m_isCancelled = "true".equals(m_metaData.getMetaValue("Cancelled"));
    }
  }

  // **********************************************************************************************
  // **********************************************************************************************
  // **********************************************************************************************

  public QRResult(TableDescriptor descriptor, String host, String patientID, String patientName, int limit) {
    super(descriptor);
    m_limit = limit;
    m_host = host;
    objectInit();
  }

  public QRResult(FieldManager fm, TableParams params, String[] keyFields, String host, int limit) {
    super(fm, params, keyFields);
    m_host = host;
    m_limit = limit;
    objectInit();
  }

  // **********************************************************************************************

  public boolean isCancelled() {
    return m_isCancelled;
  }

  /**
   * A result counts as complete exactly when the script did not report a cancellation.
   */
  public boolean isComplete() {
    return !m_isCancelled;
  }

  public int getLimit() {
    return m_limit;
  }

  /**
   * Computed on the first RSRC lookup and kept per instance: host@selfId, or host@ when there is
   * no config or no self id. For example, host pacs1 without an id gives "pacs1@".
   */
  private String RSRCValue = null;
  protected String getFieldValue(String field, String fieldValue) {
    if ("RSRC".equals(field)) {
      if (RSRCValue == null) {
	DotcomConfig dConfig = IMEnv.getDotcomConfig();
        if (dConfig == null) {
	  RSRCValue = m_host+"@";
        } else {
 	  String myUri = dConfig.getSelfId();
 	  if (myUri == null) {
	    RSRCValue = m_host+"@";
	  } else {
	    RSRCValue = m_host+"@"+myUri;
	  }
        }
      }
      fieldValue = RSRCValue;
    } else {
      fieldValue = super.getFieldValue(field, fieldValue);
    }
    return fieldValue;
  }

  // **********************************************************************************************

  protected void filterContent() {
    // With no content or no filters, both the content and the stored filters are left as they are.
    if ((m_content == null) || (m_filters == null) || (m_filters.isEmpty())) return;

    String value;
    Vector newCont = new Vector();
    IMFieldManager fm = (IMFieldManager)m_fieldManager;

    // A row survives only if every column passes checkValue; one failure jumps to the next row
    // through the labelled continue. Null rows are dropped.
    contloop: for (int i=0; i<m_content.length; i++) {
      if (m_content[i]==null) continue;
      for (int j=0; j<m_content[i].length; j++) {
          value = m_content[i][j];
          // The stored RSRC value is replaced by the computed host@selfId value before the check.
          if ("RSRC".equals(m_fields[j])) {
            value = getFieldValue("RSRC", "");
          }
          if (!checkValue(fm, m_fields[j], value)) {
            continue contloop;
          }
      }
      newCont.add(m_content[i]);
    }

    m_content = (String[][])newCont.toArray(new String[0][]);
    m_metaData.setFilters(m_filters);
  }

  // **********************************************************************************************
  // **********************************************************************************************
  // **********************************************************************************************
  
  public boolean isPostLimit() {
    return false;
  }

  // **********************************************************************************************

}
