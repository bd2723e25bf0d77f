package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.FilterClauseToolbox;
import mellevex.tables.Result;
import mellevex.types.string.IMTypeString;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The type of a field's values: how a value is shown and canonized, which filter form the field
 * offers, and what SQL and DICOM query its filter expressions give. The type of a colid is the
 * class IMType<colid>, else IMType<VR>, in this package or one of its subpackages; any other VR
 * takes the general string type. The filter of this class is the string filter (IMFilterString).
 */
public abstract class IMType {

  /**
   * The packages are searched in this order, "" being mellevex.types itself; the first class found
   * wins.
   */
  private static final String[] PACKAGES = {"", ".date", ".enumeration", ".flag", ".number", ".string"};
  /**
   * One instance per colid/VR key is shared by all requests and threads, so a type must keep no
   * per-request state. Two threads may each create a type for a key, and the later put stays.
   */
  private static final Map<String, IMType> TYPES = new ConcurrentHashMap<String, IMType>();

  public static IMType getTypeFor(String vr) {
    return getTypeFor(null, vr);
  }

  public static IMType getTypeFor(String colid, String vr) {
    // A null colid gives the key "null/<VR>".
    String key = colid + "/" + vr;
    IMType type = TYPES.get(key);
    if (type == null) {
      // The colid's own class comes first: colid CHGD takes IMTypeCHGD whatever its VR.
      type = find(colid);
      if (type == null)
        type = find(vr);
      // The string fallback is cached as well, so the lookup is not repeated for that key.
      if (type == null)
        type = new IMTypeString();
      TYPES.put(key, type);
    }
    return type;
  }

  /** The type of a colid, its VR taken from the field dictionary. */
  public static IMType getTypeForColid(String colid) {
    return getTypeFor(colid, IMBaseFieldManager.DEFAULTFIELDMANAGER.getVR(colid));
  }

  /** The folder of the saved lists of the list type of a user, "#group" or "@system". */
  public static String getFilterDirectoryName(int listType, String user) {
    String dir = FilterClauseToolbox.getFilterDirectoryName(user);
    if (listType == 0)
      return dir;
    // Creates the list type's subfolder as a side effect; an existing folder is fine. List type 0
    // uses the user's folder itself.
    new File(dir, String.valueOf(listType)).mkdir();
    return dir + "/" + listType;
  }

  private static IMType find(String name) {
    // Without this, a null or empty name would load the abstract IMType itself.
    if (name == null || name.length() == 0)
      return null;
    for (String p : PACKAGES) {
      try {
        // The class needs a public no-argument constructor. A class that is not an IMType throws
        // ClassCastException here.
        return (IMType) Class.forName("mellevex.types" + p + ".IMType" + name).newInstance();
      } catch (ClassNotFoundException e) {
        // not in this package
      } catch (ReflectiveOperationException e) {
        // Any failure other than a missing class stops the search instead of trying the next
        // package.
        throw new IllegalStateException(e);
      }
    }
    return null;
  }

  /** The number of characters that an input of the colid takes. */
  public static int getInputLength(String colid, Properties props) {
    return IMBaseFieldManager.DEFAULTFIELDMANAGER.getLength(colid);
  }

  /** Whether the value matches the filter: it starts with it (case ignored unless caseSensitive). */
  public boolean isMatching(String filter, String value, boolean caseSensitive) {
    // An empty filter matches every value.
    return caseSensitive ? value.startsWith(filter) : value.toLowerCase().startsWith(filter.toLowerCase());
  }

  /** The SQL " AND ..." of the filters (qf_<colid>) of a list file; "" without one. */
  public static String createFilterClause(String listFile) {
    return FilterClauseToolbox.getFilterClause(listFile);
  }

  /** The value as a report shows it. */
  public String displayReport(String value) {
    return displayText(value);
  }

  /** The value as the user reads it; null shows as "". */
  public String displayText(String value) {
    return value == null ? "" : value;
  }

  public String displayFieldText(String value, String dbName, Result r, Properties p) {
    return displayText(value);
  }

  /** The hidden input qo_<colid> of the value before the edit ("" with emptyInit), beside the edit's input. */
  protected String inputOldValue(String colid, String oldValue, boolean emptyInit) {
    return "<INPUT type=hidden name=\"qo_" + colid + "\" value=\"" + Helper.htmlEncode(emptyInit ? "" : oldValue, true) + "\">";
  }

  /** The type's own form input of the value (columnName "qi_<key>"), or null: a text input of displayText serves. */
  public String input(String columnName, String value, boolean visStyling, IMSession sess, Properties props) throws IOException {
    return null;
  }

  /** The value that the type's own input posted for the key, or null: the posted text, canonized, serves. */
  public String convertNewValue(HttpServletRequest q, String key) throws IMException {
    return null;
  }

  /** A value the user typed, in the form the database keeps. */
  public String canonize(String value) {
    // Null canonizes to "".
    return value == null ? "" : value.trim();
  }

  public IMFilter getFilter(int filterMode) {
    return new IMFilterSearchSelect(filterMode);
  }

  protected IMFilterString parseFilter(String expr) {
    return IMFilterSelect.parse(new IMFilterString(), expr);
  }

  /** " AND (...)" that keeps the rows whose column dbField matches the filter, or "". */
  public String filterSQLClauseAND(String dbField, String expr) {
    IMFilterString f = parseFilter(expr);
    // A filter not in use gives "", so callers can append the result unconditionally.
    return f.isInUse() ? f.getSQLClause(dbField, false) : "";
  }

  /** The filter as the user reads it: "!" for not, "~" for a search within the value, "; " between values. */
  public String displayFilter(String expr) {
    IMFilterString f = parseFilter(expr);
    if (!f.isInUse())
      return "";
    StringBuffer sb = new StringBuffer(f.isNegated() ? "!" : "");
    sb.append(f.getStatusCode() >= 2 ? "" : "~");
    IMFilterStringPart[] parts = f.getFilterStringParts();
    for (int i = 0; i < parts.length; i++)
      sb.append(i > 0 ? "; " : "").append(parts[i].getContent(true, false));
    return sb.toString();
  }

  /** The DICOM query lines "(gggg,eeee) [value]" for the tag and the filter; "" when none. */
  public String createQRClause(String dicomTag, String value) {
    String s = parseFilter(value).getQRClause(dicomTag, false);
    // A null clause becomes "", so the lines of several tags can be concatenated.
    return s == null ? "" : s;
  }
}
