package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
 * One value of a string filter: ['!'] text, ended by an unescaped ';'. A '\' takes the next
 * character literally. In search style '*' and '?' are wildcards, and a filter that is not strict
 * ('~') matches the text anywhere in the value; in select style the text is the whole value. An
 * empty text stands for the empty value.
 */
public class IMFilterStringPart {

  /** What parseFilterStringPart leaves after a ';' at the very end: one more, empty part. */
  private static final String TRAILING_EMPTY = "\\";

  private final IMFilterString m_parent;
  private boolean m_negated;
  private String m_text = "";

  public IMFilterStringPart(IMFilterString parent) {
    m_parent = parent;
  }

  /** A part that matches the value text. */
  public IMFilterStringPart(IMFilterString parent, String text) {
    m_parent = parent;
    m_text = text;
  }

  /** Reads one part from s and returns what follows its ';'. */
  public String parseFilterStringPart(String s) throws IMException {
    int i = 0;
    // Only a leading '!' negates; "\!" is a literal '!'.
    if (s.startsWith("!")) {
      m_negated = true;
      i = 1;
    }
    StringBuffer sb = new StringBuffer();
    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        // A '\' at the very end has nothing to take and is dropped.
        if (++i < s.length())
          sb.append(s.charAt(i));
      } else if (c == ';') {
        m_text = sb.toString();
        // A ';' at the very end returns TRAILING_EMPTY rather than "", which would end the parsing
        // one part too early.
        return i == s.length() - 1 ? TRAILING_EMPTY : s.substring(i + 1);
      } else {
        sb.append(c);
      }
    }
    m_text = sb.toString();
    return "";
  }

  public boolean isNegated() {
    return m_negated;
  }

  private boolean isSearch() {
    return !m_parent.m_isSelectStyle;
  }

  /** The text, with its wildcards or without them, and escaped for the filter string or plain. */
  public String getContent(boolean wildcards, boolean escaped) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < m_text.length(); i++) {
      char c = m_text.charAt(i);
      // Wildcards are dropped only in search style; in select style '*' and '?' are plain text.
      if (!wildcards && isSearch() && (c == '*' || c == '?'))
        continue;
      // These escapes let parseFilterStringPart read the text back, e.g. "!a;b" is written
      // "\!a\;b".
      if (escaped && (c == '\\' || c == ';' || (i == 0 && c == '!')))
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /** A filter of this empty part alone is written ";", as "" would be no filter. */
  public String generateFilterStringPart() {
    boolean alone = m_parent.m_fspList.size() == 1 && m_parent.m_fspList.get(0) == this;
    return (m_negated ? "!" : "") + getContent(true, true) + (alone && m_text.length() == 0 ? ";" : "");
  }

  /** The condition on the column vcName, without a leading AND. */
  public String getSQLClause(String vcName, boolean isOpt) {
    String clause;
    // The empty value matches both NULL and ''.
    if (m_text.length() == 0) {
      clause = "(" + vcName + " IS NULL OR " + vcName + "='')";
    } else if (!isSearch()) {
      clause = vcName + "='" + Helper.sqlEncode(m_text) + "'";
    } else {
      // Without strictness the pattern is wrapped in '%': "a*b" gives "%a%b%", and a strict filter
      // gives "a%b".
      StringBuffer like = new StringBuffer(m_parent.m_isGloballyStrict ? "" : "%");
      for (int i = 0; i < m_text.length(); i++) {
        char c = m_text.charAt(i);
        if (c == '*')
          like.append('%');
        else if (c == '?')
          like.append('_');
        else if (c == '%' || c == '_')
          like.append('\\').append(c);
        else
          like.append(c);
      }
      if (!m_parent.m_isGloballyStrict)
        like.append('%');
      clause = vcName + " LIKE '" + Helper.sqlEncode(like.toString()) + "'";
    }
    // The empty-value clause already starts with "(", so it is not wrapped again: "NOT (c IS NULL
    // OR c='')".
    return m_negated ? "NOT " + (clause.startsWith("(") ? clause : "(" + clause + ")") : clause;
  }

  /** The DICOM query line for the tag vcName; a value that a query can't express asks for all. */
  public String getQRClause(String vcName, boolean isOpt) {
    // A negated or empty part can't be a query key; the empty value is DICOM universal matching,
    // which asks for everything.
    String value = m_negated || m_text.length() == 0 ? "" : getContent(true, false);
    if (value.length() > 0 && isSearch() && !m_parent.m_isGloballyStrict)
      value = "*" + value + "*";
    return "(" + vcName + ") [" + value + "]\n";
  }

  /**
   * A quoted regular expression that matches the values "c0^c1^c2^c3^c4^..." whose component p
   * matches this part.
   */
  public String singleFilter2Regexp(int p) {
    // This skips p components: for p=2 it consumes "c0^c1^".
    StringBuffer re = new StringBuffer("^([^^]*\\^){" + p + "}");
    if (!m_parent.m_isGloballyStrict)
      re.append("[^^]*");
    for (int i = 0; i < m_text.length(); i++) {
      char c = m_text.charAt(i);
      if (c == '*')
        re.append("[^^]*");
      else if (c == '?')
        re.append("[^^]");
      else if (".[]{}()\\+^$|".indexOf(c) >= 0)
        re.append('\\').append(c);
      else
        re.append(c);
    }
    if (!m_parent.m_isGloballyStrict)
      re.append("[^^]*");
    // The closing "\^" ties the match to the end of component p, so a value needs a '^' after that
    // component.
    return "'" + Helper.sqlEncode(re.append("\\^").toString()) + "'";
  }
}
