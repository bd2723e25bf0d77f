/*
 * Extends the string filter with a PN style of five components, each a list of filter string
 * parts. They are written between "<pnfilter" and "</pnfilter>", with '^' between components and
 * ';' between parts. parseFilterString fills the five lists, or falls back to the base parsing for
 * other styles and then shares the base list as component 0. generateFilterString, getSQLClause
 * and getQRClause switch on m_isSelectStyle: select style defers to the base class, while PN style
 * builds its output from the five lists.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;

/** PNStyle filter string with five components separated by '^':
 * '<pnfilter' '!'? '~'? '>' (FSP(;FSP)*)? ('^' (FSP(;FSP)*)?)* '</pnfilter>'
 */
public class IMFilterPNString extends IMFilterString {

  private static final String PNFILTERPREFIX="<pnfilter";
  private static final String PNFILTERSUFFIX="</pnfilter>";

  /**
   * Holds one list per component, indexed 0 to 4, created by the instance initializer below.
   */
  private List<IMFilterStringPart>[] m_pnFSPs;

  { // instance initialization
    m_pnFSPs=new ArrayList[5];
    for (int i=0;i<m_pnFSPs.length;i++) {
      m_pnFSPs[i]=new ArrayList<IMFilterStringPart>();
    }
  }

  /**
   * Adding to any component switches the filter to PN style and marks it in use. The component
   * index must be 0 to 4.
   */
  public void addFilterStringPart(int component,IMFilterStringPart fsp) {
    m_isSelectStyle=false;
    m_isInUse=true;
    m_pnFSPs[component].add(fsp);
  }

  public static boolean isFilterPNStyle(String filterString) {
    return (null!=filterString) && filterString.startsWith(PNFILTERPREFIX)
      && filterString.endsWith(PNFILTERSUFFIX);
  }

  public void clear() {
    super.clear();
    for (int i=0;i<m_pnFSPs.length;i++) {
      m_pnFSPs[i].clear();
    }
  }

  public String generateFilterString() {
    if (m_isSelectStyle) {
      return super.generateFilterString();
    }
    if (!m_isInUse) {
      return "";
    }
    // For example, a negated, non-strict filter whose component 0 holds parts A and B, with the
    // rest empty, gives "<pnfilter!~>A;B^^^^</pnfilter>". Empty components still keep their four
    // '^' separators.
    StringBuffer sb=new StringBuffer(PNFILTERPREFIX);
      if (m_isGloballyNegated) {
        sb.append("!");
      }
      if (!m_isGloballyStrict) {
        sb.append("~");
      }
      sb.append(">");
      for (int i=0;i<5;i++) {
        StringBuffer component=new StringBuffer();
        for (int j=0;j<m_pnFSPs[i].size();j++) {
          IMFilterStringPart fsp=m_pnFSPs[i].get(j);
          if (component.length()>0) {
            component.append(";");
          }
          component.append(fsp.generateFilterStringPart());
        }
        sb.append(component.toString());
        if (i<4) {
          sb.append("^");
        }
      }
      sb.append(PNFILTERSUFFIX);
    return sb.toString();
  }

  /** to be used in select style only!
   */
  public IMFilterStringPart[] getFilterStringParts() {
    // In PN style the parts are split by component, so this throws a RuntimeException there. The
    // overload that takes a component index returns them per component instead.
    if (!m_isSelectStyle) {
      throw new RuntimeException("what should I do?");
    }
    return super.getFilterStringParts();
  }

  public IMFilterStringPart[] getFilterStringParts(int p) {
    return m_pnFSPs[p].toArray(new IMFilterStringPart[0]);
  }

  /** Returns a IM specific QR description of the filter
   */
  String getQRPreFilter() {
    // A globally negated filter gives no prefilter text. Otherwise '*' precedes each non-empty
    // part content across all five components, and one more '*' closes the list; for example,
    // contents "a" and "b" give "*a*b*".
    if (m_isGloballyNegated) return "";
    StringBuffer sb=new StringBuffer();
    for (int p=0;p<5;p++) {
      IMFilterStringPart[] fsps=m_pnFSPs[p].toArray(new IMFilterStringPart[0]);
      if (null!=fsps) {
        for (int f=0;f<fsps.length;f++) {
          String vc=fsps[f].getContent(true,false);
          if (null==vc || "".equals(vc)) continue;
          sb.append("*").append(vc);
        }
      }
    }
    if (sb.length()==0) return ""; // if none specified
    sb.append("*");
    return sb.toString();
  }

  public String getQRClause(String vcName,boolean isOpt) {
    if (!m_isSelectStyle) {
      String qrPreFilter=getQRPreFilter();
      return "("+vcName+") "+"["+qrPreFilter+"]\n";
    }
    return super.getQRClause(vcName,isOpt);
  }


  /**
   * Components are joined with AND, and the parts within one component with OR. If every component
   * is empty the result is "" rather than a clause, and negation wraps the whole conjunction in
   * NOT.
   */
  public String getSQLClause(String vcName,boolean isOpt) {
    if (m_isSelectStyle) {
      return super.getSQLClause(vcName,isOpt);
    }
    StringBuffer sb=new StringBuffer(256);
    for (int i=0;i<5;i++) {
      sb.append(regexpFilterSQLClauseAND(vcName,i));
    }
    if (sb.length()==0) {
      return sb.toString();
    } else if (m_isGloballyNegated) {
      String s = sb.toString().substring(5); // drop the leading " AND "
      return " AND NOT ("+s+")";
    }
    return sb.toString();
  }


  /** Builds an " AND (...)" clause OR-ing regexp matches of all parts of component p
   */
  public String regexpFilterSQLClauseAND(String vcName,int p) {
    IMFilterStringPart[] fsps=m_pnFSPs[p].toArray(new IMFilterStringPart[0]);
    StringBuffer sb=new StringBuffer();
    for (int i=0;i<fsps.length;i++) {
      if (sb.length()>0) {
        sb.append(" OR ");
      }
      // Each part matches the column, with "^^^^" appended, against a regexp built for component
      // p, and a negated part uses "not rlike". For example, two parts give " AND
      // (concat(c,'^^^^') rlike r1 OR concat(c,'^^^^') not rlike r2)".
      sb.append("concat("+vcName+",'^^^^')"+(fsps[i].isNegated()?" not":"")+
        " rlike "+fsps[i].singleFilter2Regexp(p));
    }
    if (sb.length()>0) {
      return " AND ("+sb+")";
    }
    return "";
  }

  public void parseFilterString(String filterString) throws IMException {
    clear();
    if (!isFilterPNStyle(filterString)) { // not PN style: fall back to search or select style
      super.parseFilterString(filterString);
      // After this the base list and component 0 are the same list object, so parts added to one
      // also appear in the other.
      m_pnFSPs[0]=m_fspList;
      return;
    }
    m_isSelectStyle=false;
    // For example, "<pnfilter!~>A^B</pnfilter>" leaves "!~>A^B". The "!" and "~" flags are then
    // removed in that order, followed by the ">".
    String rest=filterString.substring(PNFILTERPREFIX.length(),filterString.length()-PNFILTERSUFFIX.length());
    m_isGloballyNegated=rest.startsWith("!");
    if (m_isGloballyNegated) {
      rest=rest.substring(1);
    }
    m_isGloballyStrict=!rest.startsWith("~");
    if (!m_isGloballyStrict) {
      rest=rest.substring(1);
    }
    rest=rest.substring(1); // cut ">"
    IMStringTokenizer t=new IMStringTokenizer(rest,'^');
    // Tokens beyond the fifth are ignored, and fewer tokens leave the later components empty. Each
    // token is parsed part by part, with parseFilterStringPart returning the unparsed rest until
    // it is empty. If no part is added, m_isInUse stays false from clear().
    for (int i=0;i<5 && t.hasMoreTokens();i++) {
      rest=t.nextToken();
      while (rest.length()>0) {
        IMFilterStringPart fs=new IMFilterStringPart(this);
        try {
          rest=fs.parseFilterStringPart(rest);
        } catch (IMException ex) {
           // Parse errors are logged and rethrown, leaving the lists holding whatever parts were
           // added before the failure.
           Helper.DEBUG("IMFilterString.parseFilterString","error: "+ex.getMessage());
           throw ex;
        }
        addFilterStringPart(i,fs);
      }
    }
  }

  public void setStrict(boolean strict) {
    m_isGloballyStrict=strict;
  }

  public boolean isStrict() {
    return m_isGloballyStrict;
  }


}
