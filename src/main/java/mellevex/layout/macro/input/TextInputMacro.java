/*
 * Base for text input macros that bind to a field named by the "content" property. The property is
 * read as source_field and also yields two companion fields for stored HTML and a checksum.
 * checkProperties must run before check, the value getters or getFieldPointer, because they all
 * dereference the pointers it creates. The class also supplies a checksum used to decide whether
 * stored HTML still matches the raw value, and tag-stripping helpers to get plain text from
 * <rich>-wrapped values.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.counter.CounterMacro;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract
class TextInputMacro extends InputMacro implements Countable {

  public
  TextInputMacro(LayoutPart partParent) {
    super(partParent);
  }


  static protected final Map<String, Object> PROPERTYMAP = new HashMap<String, Object>();

  /**
   * Set in checkProperties; null until then.
   */
  protected FieldPointer m_field;
  protected FieldPointer m_fieldHtml;
  protected FieldPointer m_fieldChecksum;
  /**
   * The raw content property string, compared verbatim by isDataLink.
   */
  String dataLink;
  /**
   * Created lazily by the first addCounter call, so it stays null when no counter is registered.
   */
  List<CounterMacro> counters;

  public
  boolean isDataLink(String field){
    return field.equals(dataLink);
  }

  public
  void addCounter(CounterMacro macro) {
    if (counters == null) {
      counters = new ArrayList<CounterMacro>();
    }
    counters.add(macro);
  }

  @Override
  public
  void init() throws IMException{

  }

  /**
   * Dereferences m_field, so it needs checkProperties to have run first; an external source table
   * or an enclosing external block is rejected.
   */
  @Override
  public
  void check() throws IMException {
    if (m_field.m_source.m_stable.equals("external") || isInType("external")) {
      throw new IMException("TextAreaInputMacros can not use external-type source or be in external block!");
    }
  }

  @Override
  public
  void checkProperties() throws IMException {

    String ID = getID();
    String sIDT = ID == null ? "" : " " + ID;
    // The property is required and must contain an underscore.
    dataLink = getProperty("content");
    if (dataLink == null) {
      throw new IMException("Required property \"content\" missing in TextAreaInputMacro" + sIDT + "!");
    }
    int i = dataLink.indexOf("_");
    if (i < 0) {
      throw new IMException("Property \"content\" is malformed in TextAreaInputMacro" + sIDT + ": " + dataLink);
    }
    // The split happens at the first underscore. Example: "doc_body_text" gives source "doc" and
    // field "body_text", with companions "body_text_html" and "body_text_checksum".
    String source = dataLink.substring(0, i);
    String field = dataLink.substring(i+1);
    m_field = new FieldPointer(source, field);
    m_fieldHtml = new FieldPointer(source, field+"_html");
    m_fieldChecksum = new FieldPointer(source, field+"_checksum");
  }

  public
  String getValue(LayoutDataSource dataSource, String linkVar){
    return dataSource.getValue(m_field);
  }

  public
  String getHTMLValue(LayoutDataSource dataSource) {
    return dataSource.getValue(m_fieldHtml);
  }

  public
  String getChecksum(LayoutDataSource dataSource) {
    return dataSource.getValue(m_fieldChecksum);
  }

  /**
   * Equivalence requires both strings to be present and the 10-character checksum of the raw value
   * to equal the stored one.
   */
  public
  boolean isEquivalent(String valueBrute, String checksum) {
    if ((checksum != null) && (valueBrute != null)) {
      return checksum.equals(createChecksum(valueBrute, 10));
    }
    else {
      return false;
    }
  }

  /**
   * Produces a fixed-length code over a 37-character alphabet; trailing spaces are trimmed first,
   * so "A" and "A  " give the same result.
   */
  String createChecksum(String source, int length) {
    int i, j;
    String alphabet = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890_";
    while (source.endsWith(" ")) {
      source = source.substring(0, source.length()-1);
    }
    int[] aChecksum = new int[length];
    for (i = 0; i < aChecksum.length; i++) {
      aChecksum[i] = 0;
    }
    for (i = 0; i < source.length(); i++) {
      for (j = 0; j < length; j++) {
        // Multiplication binds tighter than &, so each product is masked to 0–255 before the add
        // and the sum is masked again. Example: for "A" (65) at j=0 the term is 65, and 65%37=28
        // maps to '3'; at j=1 it is 260&255=4, which maps to 'T'.
        aChecksum[j] = (aChecksum[j] + ((i + j + 1) * (i + j + 1)
                                        * source.charAt(i) & 255)) & 0xFF;
      }
    }
    String retVal = "";
    for (i = 0; i < length; i++) {
      retVal += alphabet.charAt(aChecksum[i] % alphabet.length());
    }
    return retVal;
  }

  public
  String getTextEncoded(LayoutDataSource dataSource, String linkVar) {
    int iStartPos, iEndPos;
    String value = getValue(dataSource, linkVar);
    if (value == null) {
      value = "";
    }
    String text;
    // Rich values have their wrapper removed and every <…> tag deleted, but are not HTML-encoded;
    // plain values are encoded instead.
    if (value.startsWith("<rich>") && value.endsWith("</rich>")) {
      text = value.substring("<rich>".length(),
        value.length() - "</rich>".length());
      // Each pass removes the first '<' through the next '>'. Example: "a<b>c</b>" becomes "ac". A
      // '<' with no later '>' ends the loop and is kept.
      iStartPos = text.indexOf('<');
      iEndPos = text.indexOf('>', iStartPos);
      while ((iStartPos > -1) && (iEndPos > -1)) {
        text = ((iStartPos > 0) ? text.substring(0, iStartPos) : "") +
          ((iEndPos < (text.length() - 1)) ? text.substring(iEndPos + 1) : "");
        iStartPos = text.indexOf('<');
        iEndPos = text.indexOf('>', iStartPos);
      }
    }
    else {
      text = Helper.htmlEncode(value);
    }
    return text;
  }

  /**
   * Decodes the result of getTextEncoded, so rich values become tag-free text and plain values
   * come back to their raw form.
   */
  public
  String getText(LayoutDataSource dataSource, String linkVar) {
    String text = getTextEncoded(dataSource, linkVar);
    return Helper.htmlDecode(text);
  }

  /**
   * Returns a newly constructed pointer built from m_field rather than the field object itself.
   */
  @Override
  public
  FieldPointer getFieldPointer(){
    return new FieldPointer(m_field);
  }

}
