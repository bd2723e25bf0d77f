/*
 * Renders a multi-line text field for a layout, either as a plain TEXTAREA or as a rich-text
 * editor (a toolbar, an iframe, colour, font and size selects, and an init script) while the field
 * is editable, or as display HTML otherwise. checkProperties must run first: the inherited step
 * resolves the field pointers, and the local step reads the cols, rows and ispreformatted
 * properties. getHtml then reads the raw value, the stored HTML and the checksum through those
 * pointers. It picks the stored HTML only when the checksum matches the raw value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public
class TextAreaInputMacro extends TextInputMacro {

  /**
   * Property keys read in checkProperties; the values found replace the defaults in the fields
   * below.
   */
  protected final static String COLS = "cols";
  protected final static String ROWS = "rows";
  protected final static String ISPREFORMATTED = "ispreformatted";


  public
  TextAreaInputMacro(LayoutPart partParent) {
    super(partParent);
  }


  /**
   * Kept as strings and inserted unquoted into the TEXTAREA tag, so any property text is emitted
   * verbatim.
   */
  protected String cols = "70";
  protected String rows = "16";
  /**
   * True only when the property is exactly "true"; it selects hard wrap in edit mode and a pre
   * wrapper in display mode.
   */
  protected boolean isPreformatted = false;


  /**
   * The super call must come first because it parses the content property and builds m_field,
   * which getHtml and check rely on; the property reads after it fall back to the current defaults
   * (70, 16, false) when a key is absent.
   */
  @Override
  public
  void checkProperties() throws IMException {
    super.checkProperties();

    cols = getProperty(COLS, cols);
    rows = getProperty(ROWS, rows);
    isPreformatted = getProperty(ISPREFORMATTED, "false").equals("true");
  }


  @Override
  public
  String getHtml(String indentation, String modeRequested,
    LayoutDataSource dataSource, String linkVar) {
    // A null raw value or null stored HTML is treated as empty text; the raw value itself
    // (possibly null) is kept for the checksum test in display mode.
    String valueBrute = getValue(dataSource, linkVar);
    String valueHTML = getHTMLValue(dataSource);
    String checksum = getChecksum(dataSource);

    String value = valueBrute;
    if (value == null) {
      value = "";
    }
    if (valueHTML == null) {
      valueHTML = "";
    }

    String text;
    // A value wrapped in <rich>…</rich> has the wrapper stripped. Example: "<rich><b>x</b></rich>"
    // gives "<b>x</b>".
    if (value.startsWith("<rich>") && value.endsWith("</rich>")) {
      text = value.substring("<rich>".length(),
        value.length() - "</rich>".length());
      // Without rich-text support the markup cannot be shown as-is, so the value is re-read
      // through getText (tags removed and decoded) and then encoded again.
      if (!isRichTextEnabled(dataSource.getSession())) {
        String textPlain = getText(dataSource, linkVar);
        // The third htmlEncode argument is false for editable or preformatted output and true for
        // read-only flowing output; the same split applies to non-rich values below.
        if (isPreformatted ||
          (modeRequested.equals("editonly") &&
          dataSource.isEditable(m_field))) {
          text = Helper.htmlEncode(textPlain, false, false);
        }
        else {
          text = Helper.htmlEncode(textPlain, false, true);
        }
      }
    }
    else {
      if (isPreformatted ||
        (modeRequested.equals("editonly") && dataSource.isEditable(m_field))) {
        text = Helper.htmlEncode(value, false, false);
      }
      else {
        text = Helper.htmlEncode(value, false, true);
      }
    }

    String html;
    // Edit markup is produced only when edit mode is requested and the data source reports the
    // field editable; otherwise the display branch runs.
    if (modeRequested.equals("editonly") && dataSource.isEditable(m_field)) {
      String name = dataSource.getFormInputName(m_field);
      // The iframe name and the word-count and char-count field names are all derived from the
      // form input name. For input "f1" they are "Frm_f1", "f1wc" and "f1cc".
      String frmName = "Frm_" + name;
      String wcField = name + "wc";
      String ccField = name + "cc";
      // These are JavaScript expressions passed to the counting handlers, so the saveForm form
      // must contain fields with these names.
      String wordCount = ("self.document.saveForm." + wcField);
      String charCount = ("self.document.saveForm." + ccField);
      html = "";

      // The rich branch builds a toolbar table, an editing iframe, a second table of selects and
      // hidden inputs, then a script that loads the content into the iframe.
      if (isRichTextEnabled(dataSource.getSession())) {

        html += (indentation + "<table border="+'"'+"0"+'"' +
                    " cellspacing="+'"'+"0"+'"'+
                    " cellpadding="+'"'+"0"+'"'+
                    ">\n");
        // Each indent here is matched by an unIndent after the cell closes, so indentation is back
        // at the caller's level when the table ends.
        indentation = indent(indentation);
        html += (indentation + "<tr bgcolor="+'"'+"D6D3CE"+'"'+ ">\n");
        indentation = indent(indentation);
        html += ("<td class=" +'"'+"tdClass"+'"'+ ">\n");
        indentation = indent(indentation);

        // The name is passed wrapped in backslash-escaped quotes because getImage places it inside
        // a double-quoted JavaScript string literal.
        html += (getImage("Bold", "bold.gif", "Bold",
                    "\\" + '"'+ name + "\\" + '"', indentation));
        html += (getImage("Italic", "italic.gif", "Italic",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Underline", "underline.gif",
                    "Underline", "\\" + '"' + name + "\\" + '"',
                    indentation));
        html += (getImage("Left", "left.gif", "Left",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Center", "center.gif", "Center",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Right", "right.gif", "Right",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Ordered List", "ordlist.gif", "OrdList",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Bulleted List", "bullist.gif", "BulList",
                    "\\" + '"' + name + "\\" + '"', indentation));
        html += (getImage("Horizontal Rule", "rule.gif", "Rule",
                    "\\" + '"' + name + "\\" + '"', indentation));

        indentation = unIndent(indentation);
        html += (indentation + "</td>\n");
        indentation = unIndent(indentation);
        html += (indentation + "</tr>\n");
        indentation = unIndent(indentation);
        html += (indentation + "</table>\n");

        // The iframe has a fixed 415x205 pixel size, and the cols and rows properties do not
        // affect it.
        html += (indentation + "<iframe id="+'"'+ frmName + '"' +
                    " name=" + '"'+ frmName +'"'+
                    " style="+'"'+"width: 415px; height:205px"+'"'+
                    "></iframe>\n");

        html += (indentation + "<table border="+'"'+"0"+'"'+
                    " cellspacing="+'"'+"0"+'"'+
                    " cellpadding="+'"'+"0"+'"'+
                    ">\n");
        indentation = indent(indentation);
        html += (indentation + "<tr>\n");
        indentation = indent(indentation);
        html += (indentation + "<td class="+'"'+"tdClass"+'"'+
                    " colspan="+'"'+"1"+'"'+ ">\n");
        indentation = indent(indentation);
        // Each option is a {value, label} pair; the first entry has an empty value and serves as
        // the unselected placeholder.
        List colorOptions = new ArrayList();
        colorOptions.add(new String[] {"", "-- Text Color --"});
        colorOptions.add(new String[] {"black", "Black Text"});
        colorOptions.add(new String[] {"blue", "Blue Text"});
        colorOptions.add(new String[] {"red", "Red Text"});
        colorOptions.add(new String[] {"green", "Green Text"});
        // The handler passes the field name and the chosen option value to the matching RT_
        // function.
        html += (getSelect("RT_doForeCol(\"" + name + "\", this.options" +
                    "[this.selectedIndex].value)",
                    colorOptions, indentation));
        List fontOptions = new ArrayList();
        fontOptions.add(new String[] {"", "-- Font --"});
        fontOptions.add(new String[] {"Arial", "Arial"});
        fontOptions.add(new String[] {"Courier", "Courier"});
        fontOptions.add(new String[] {"Sans Serif", "Sans Serif"});
        fontOptions.add(new String[] {"Tahoma", "Tahoma"});
        fontOptions.add(new String[] {"Verdana", "Verdana"});
        fontOptions.add(new String[] {"Wingdings", "Wingdings"});
        html += (getSelect("RT_doFont(\"" + name + "\"" +
                    ", this.options[this.selectedIndex].value)",
                    fontOptions,
                    indentation));
        List sizeOptions = new ArrayList();
        sizeOptions.add(new String[] {"", "-- Size --"});
        sizeOptions.add(new String[] {"1", "Very Small"});
        sizeOptions.add(new String[] {"2", "Small"});
        sizeOptions.add(new String[] {"3", "Medium"});
        sizeOptions.add(new String[] {"4", "Large"});
        sizeOptions.add(new String[] {"5", "Larger"});
        sizeOptions.add(new String[] {"6", "Very Large"});
        html += (getSelect("RT_doSize(\"" + name + "\"" +
                    ", this.options[this.selectedIndex].value)",
                    sizeOptions, indentation));

        // The hidden input carries the field's own form name (with a companion name_cnt field),
        // since the iframe itself is not a form field.
        html += (indentation + "<input type=hidden name=\"" + name +
                    "\" id=\"" + name + "\">\n");
        html += (indentation + "<input type=hidden" +
                    " name=\"" + name + "_cnt" + "\"" +
                    " id=\"" + name + "_cnt" + "\">\n");
        indentation = unIndent(indentation);
        html += (indentation + "</td>\n");
        indentation = unIndent(indentation);
        html += (indentation + "</tr>\n");
        indentation = unIndent(indentation);
        html += (indentation + "</table>\n");

        html += (indentation + "<script language=\"JavaScript\">\n");
        indentation = indent(indentation);
        // The text is URL-encoded, and then every '+' in the result becomes a space before it is
        // placed inside a single-quoted JavaScript string.
        html += (indentation + "RT_init(\"" + name + "\"" +
                    ", '" +
                    Helper.URLEncode(text).replace('+', ' ') +
                    "');\n");
        html += (indentation + "var checker_" + frmName +
                " = new frameChecker(" + "\"" + name + "\"" +
                ");\n");
        // Internet Explorer sessions get a direct onkeyup assignment; other browsers register the
        // frameChecker object as a capturing keyup listener.
        if (dataSource.getSession().isMSIE()) {
          html += (indentation + frmName +
                    ".document.onkeyup = function() {doHandling" +
                    "(" + '\'' + name + '\'' + ");};\n");
        }
        else {
          html += (indentation + frmName +
                    ".document.addEventListener(\"keyup\",checker_" +
                frmName + ",true);\n");
        }
        indentation = unIndent(indentation);
        html += (indentation + "</script>\n");
      }
      else {

        // The plain editor uses hard wrap when preformatted and soft wrap otherwise.
        html += (indentation +
                    "<TEXTAREA wrap=" +
                    (isPreformatted ? "hard" : "soft") +
                    " name=\"" + name + "\"" +
                    " rows=" + rows +
                    " cols=" + cols + " ");
        // Both handlers receive the textarea and the word-count and char-count field expressions,
        // so the counts track both change and keyup events.
        html += ("onChange=\"doEditChange(this," + wordCount + "," + charCount + ");\" ");
        html += ("onKeyup=\"count(this," + wordCount + "," +
                    charCount + ");\">");
        html += (text);
        html += ("</textarea>\n");
      }
    }
    else {
      // The stored HTML is trusted for display only when the checksum recomputed from the raw
      // value equals the stored checksum; a missing value or checksum falls through to the encoded
      // text.
      if (isEquivalent(valueBrute, checksum)) {
        html = valueHTML;
      }
      else {
        html = text;
        if (isPreformatted) {
          html = "<pre>" + html + "</pre>";
        }
      }
    }
    return html;
  }

  /**
   * Emits an inline script that calls a client-side getImage with the image name prefixed by
   * "RT_", two -1 arguments, and an attribute string. The onClick in that string calls RT_do plus
   * the function name with srcName as its argument.
   */
  private
  static String getImage(String alt, String imgName, String function,
      String srcName,String indent) {
    // The attribute values use single quotes because the whole attribute string is itself a
    // double-quoted JavaScript argument.
    String img =
        indent + "<script language" + "=" + '"' +
          "JavaScript" + '"' +">" + "getImage" +"(" + '"' +
        "RT_" + imgName +'"'+ "," + " -1, -1," + " " +
        '"' +
        "alt=" + '\'' + alt + '\'' + " " +
        "class=" + '\'' + "butClass" + '\'' + " " +
        "onMouseOver=" + '\'' + "RT_selOn(this)" + '\'' + " " +
        "onMouseOut=" + '\'' + "RT_selOff(this)" + '\'' + " " +
        "onMouseDown=" + '\'' + "RT_selDown(this)" + '\'' +
        " " + "onMouseUp=" + '\'' +
        "RT_selUp(this)" + '\'' + " " +
        "onClick=" + '\'' + "RT_do" + function + "(" +
        srcName + ")" + '\'' + " " +
        "style=" + '\'' + "backgroundColor=#D6D3CE" + '\'' +
        '"'+ ");" +
        "</script" + ">";
    return img;
  }

  /**
   * Builds a select whose options come from {value, label} pairs in order, with the first option
   * marked selected.
   */
  private
  static String getSelect(String onChange, List<String[]> options,
    String indentation) {
    String ret = "";
    // The handler is wrapped in single quotes so the double quotes inside it, around the field
    // name, survive.
    ret += (indentation + "<select onChange=" + '\'' +
            onChange + '\'' + ">\n");
    indentation = indent(indentation);

    for(int i = 0; i < options.size(); i++) {
      String[] curr = options.get(i);
      ret += (indentation + "<option value=\"" + curr[0] + "\"" +
              (i == 0 ? " selected" : "") + ">" + curr[1] + "</option>\n");
    }

    indentation = unIndent(indentation);
    ret += (indentation + "</select>\n");
    return ret;
  }

  /**
   * Both branches return false, so every session gets false from the code shown and getHtml takes
   * its non-rich paths.
   */
  public static
  boolean isRichTextEnabled(IMSession session) {
    if (session.isNetscape()) {
      return false;
    }
    else {
      return false;
    }
  }

  /**
   * Prefers the UI name registered for the field ID and falls back to the raw field ID when none
   * exists.
   */
  @Override
  protected
  String getFieldName() {
    String uiName = getFieldUIName(m_field.m_sfieldID);
    if (uiName != null) {
      return uiName;
    }
    return m_field.m_sfieldID;
  }

  /**
   * Delegates with a null linkVar; the inherited two-argument getValue shown ignores linkVar
   * anyway.
   */
  @Override
  protected
  String getValue(LayoutDataSource dataSource) {
    return getValue(dataSource, null);
  }

}
