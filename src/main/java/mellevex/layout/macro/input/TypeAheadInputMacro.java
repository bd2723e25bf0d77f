/*
 * Renders a type-ahead field bound to a database-backed layout field. checkProperties resolves the
 * required "range" property into either a list-file name or a database form-input name. In edit
 * mode getHtml emits a text input plus a hidden absolutely positioned select, with client-side
 * handlers that receive the range ID; otherwise it outputs the encoded value. Rendering accepts
 * only a DBLayoutDataSource.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

public
class TypeAheadInputMacro extends GenericDBInputMacro {

  /**
   * Range kinds stored in m_sRangeType: TACFG for a list file and TADB for a database field.
   */
  public final static String TAQUERYDB  = "TADB";
  public final static String TAQUERYCFG = "TACFG";
  protected final static String RANGE = "range";
  protected final static String RESTRICTED = "restricted";
  protected final static String CASESENSITIVE = "casesensitive";


  public
  TypeAheadInputMacro(LayoutPart partParent) {
    super(partParent);
  }


  /**
   * The range ID holds either a file name ending in ".lst" or a composed form-input name,
   * depending on m_sRangeType.
   */
  private String m_sRangeType = "";
  private String m_sRangeID = "";
  /**
   * Each flag is true only for the exact property text "true".
   */
  private boolean m_brestricted;
  private boolean m_bcaseSensitive;


  @Override
  public
  void checkProperties() throws IMException {
    // The super call comes first so that m_field is available as the default range field.
    super.checkProperties();
    String ID = getID();
    String sIDT = ID == null ? "" : " " + ID;

    m_brestricted = "true".equals(getProperty(RESTRICTED));
    m_bcaseSensitive = "true".equals(getProperty(CASESENSITIVE));

    String sRange = getProperty(RANGE);

    // A missing or empty range and an unknown prefix each raise IMException naming the class and
    // any ID.
    if (sRange != null && sRange.length() != 0) {
      // Example: "FILE:cities" gives "cities.lst", and "FILE:" alone gives the field ID plus
      // ".lst"; an existing ".lst" suffix is not doubled.
      if (sRange.startsWith("FILE:")) {
        m_sRangeType = TAQUERYCFG;
        m_sRangeID = sRange.substring(5);
        if (m_sRangeID.length() < 1) {
          m_sRangeID = m_field.m_sfieldID;
        }
        if (!m_sRangeID.endsWith(".lst")) {
          m_sRangeID = m_sRangeID + ".lst";
        }
      }
      else if (sRange.startsWith("DB:")) {

        // After "DB:" a non-empty name selects another field relative to this macro; an empty one
        // reuses this macro's own field.
        m_sRangeType = TAQUERYDB;
        m_sRangeID = sRange.substring(3);
        FieldPointer fieldPointer = this.m_field;
        if (m_sRangeID.length() > 0) {
          fieldPointer = new FieldPointer(this, m_sRangeID);
        }
        // Instance "x" is used to compose the form-input name that the client handlers query with.
        FieldInstancePointer instancePointer = new FieldInstancePointer(fieldPointer, "x");
        m_sRangeID = DBLayoutDataSource.composeFormInputName(instancePointer);
      }
      else {
        throw new IMException("The required property \"" + RANGE +
                                       "\" is malformed (" + sRange + ") in " + getClass().getName() + sIDT);
      }
    }
    else {
      throw new IMException("The required property \"" + RANGE +
                                     "\" is missing in " + getClass().getName() + sIDT);
    }
  }

  @Override
  public
  String getHtml(String indentation, String modeRequested,
    LayoutDataSource dataSourcePassed, String linkVar) {
    boolean bfiles;
    // Any other data source type raises an unchecked exception, since composing names and reading
    // values here needs the database-specific API.
    if(!(dataSourcePassed instanceof DBLayoutDataSource)){
      throw new RuntimeException();
    }

    DBLayoutDataSource dataSource = (DBLayoutDataSource) dataSourcePassed;
    // A missing value is rendered as an empty string.
    String value = dataSource.getValue(m_field, "");

    String html;
    if (modeRequested.equals("editonly") && dataSource.isEditable(m_field)) {
      StringBuffer sb = new StringBuffer("");
      String name = dataSource.getFormInputName(m_field);
      String rangeID = m_sRangeID;;

      // For list files an extra "false, " argument is inserted before the range ID in each handler
      // call.
      bfiles = TAQUERYCFG.equals(m_sRangeType);

      // The type's input length sets the default size and the upper limit for maxlength.
      int maxValueLength = IMType.getInputLength(m_field.m_sfieldID, null);
      String inputLength = getProperty("inputLength", ""+maxValueLength);
      long maxValueLengthP = maxValueLength;
      // A missing or non-numeric maxValueLength property fails the parse and leaves the type's
      // limit in place.
      try {
        maxValueLengthP = Long.parseLong(getProperty("maxValueLength"));
      }
      catch (Throwable e) {
        ;
      }
      // The property can only lower the limit. Example: a type limit of 50 with property "80"
      // gives 50, and with "20" gives 20.
      maxValueLengthP = Math.min(maxValueLength, maxValueLengthP);

      // The visible input takes the name "qe_" plus the form name, and the select below takes the
      // form name plus "sel".
      sb.append("<input name=\"qe_" + name + "\" id=\"qe_" + name + "\" value=\"" + Helper.htmlEncode(value) + "\" " +
                " size=\"" + inputLength + "\" maxlength=\"" + maxValueLengthP + "\" ");

      // The keyup and focus handlers pass the same name, optional flag and range ID as the
      // select's handlers below.
      sb.append("onkeyup=\"onTAChange(event, '" + name +
                      "', " +
                      (bfiles ? ("false, ") : "") +
                      "'" + rangeID +
                      "')\" ");

      sb.append("onfocus=\"onTAFocus(this, '" + name +
                      "', " +
                      (bfiles ? ("false, ") : "") +
                      "'" + rangeID +
                      "')\" ");


      sb.append("onblur=\"onTABlur(this, '" +
                name +
                "')\"><br>\n");

      // The select shows 11 rows; it starts hidden and is absolutely positioned at a high z-index
      // so it can overlay the page.
      sb.append("<select name=\"" + name + "sel" + "\" id=\"" + name + "sel" +
                "\" size=\"11\" ");


      // These attributes are set only in one direction: isrestrictive when restricted, and
      // iscaseinsensitive when case-sensitivity is off.
      if (m_brestricted) {
        sb.append("isrestrictive=\"true\" ");
      }

      if (!m_bcaseSensitive) {
        sb.append("iscaseinsensitive=\"true\" ");
      }

      sb.append("style=\"position:absolute; " +
                "display:none; " +
                "z-index:10000;\" ");

      sb.append("onchange=\"onTAChange(event, '" + name +
          "', " +
          (bfiles ? ("false, ") : "") +
          "'" + rangeID +
          "')\" ");

      sb.append("onkeyup=\"onTAChange(event, '" + name +
          "', " +
          (bfiles ? ("false, ") : "") +
          "'" + rangeID +
          "')\" ");

      sb.append("onfocus=\"onTAFocus(this, '" + name +
          "', " +
          (bfiles ? ("false, ") : "") +
          "'" + rangeID +
          "')\" ");

      sb.append("onblur=\"onTABlur(this, '" +name +
          "')\">\n");

      html = sb.toString();
    }
    else {
      // Display mode shows only the HTML-encoded value.
      html = Helper.htmlEncode(value);
    }
    return html;
  }

}
