package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Internal representation for string based filters in a repository search
 * interface. Two syntaxes are understood:
 *
 * select style -> {!}FSP(;FSP)*
 * search style -> <searchfilter{!}{~}>FSP(;FSP)*</searchfilter>
 *                 or, without the tags, a string starting with "~" or "!~"
 * NEGATED      -> !
 * STRICT       -> absence of ~
 */
public class IMFilterString {

  private static final String SEARCHFILTERPREFIX="<searchfilter";
  private static final String SEARCHFILTERSUFFIX="</searchfilter>";

  protected boolean m_isSelectStyle;
  protected boolean m_isGloballyNegated;
  protected boolean m_isGloballyStrict;
  protected boolean m_isInUse; // if not in use, no filtering is done
  List<IMFilterStringPart> m_fspList;

  {
    m_isSelectStyle=true;
    m_isInUse=false;
    m_fspList=new ArrayList<IMFilterStringPart>();
  }

  /** It is difficult to recognize exactly if a filter is in search or select
   * style as filtering values and searchfilter cannot differ typically that well.
   * So, the main indicator is to look for the <searchfilter></searchfilter> preamble
   * and postamble; null, empty strings and strings starting with "~" or "!~"
   * are also treated as search style
   */
  public static final boolean isFilterSearchStyle(String filterString) {
    // Null and empty also count as search style, so parseFilterString never sends them down the
    // select path.
    if (null==filterString || 0==filterString.length() || filterString.startsWith("~") || filterString.startsWith("!~")) {
      return true;
    }
    return (filterString.startsWith(SEARCHFILTERPREFIX) && filterString.endsWith(SEARCHFILTERSUFFIX));
  }

  public void clear() {
    // m_isGloballyStrict is not reset here; it keeps its last value until the next parse sets it.
    m_isSelectStyle=true;
    m_isGloballyNegated=false;
    m_isInUse=false;
    m_fspList.clear();
  }

  public IMFilterString() {
  }

  public String getSQLClause(String vcName,boolean isOpt) {
    if (!m_isInUse) { // no filtering, simulate 'dont care' "default" behaviour
      // An unused filter still gives a clause of the same " AND ..." shape, so callers can always
      // concatenate it.
      return " AND 1=1";
    }
    StringBuffer sb=new StringBuffer("");
    for (int i=0;i<m_fspList.size();i++) {
      IMFilterStringPart fsp=m_fspList.get(i);
      if (sb.length()>0) {
        sb.append(" OR ");
      }
      sb.append("("+fsp.getSQLClause(vcName,isOpt)+")");
    }
    if (m_isGloballyNegated) {
      return " AND NOT ("+sb.toString()+")";
    }
    return " AND ("+sb.toString()+")";
  }


  /** Returns a IM specific QR description of the filter
   */
  public String getQRClause(String vcName,boolean isOpt) {
    if (!m_isInUse) { // no preFiltering
      return "("+vcName+") "+"["+""+"]\n";
    }
    // Names that contain '_' make this return null, which callers read as aborting the query.
    if (vcName.indexOf("_")>-1) {
      return null; // indicate abort of this Qr
    }
    // Only a single part gives a specific clause; several parts fall back to an empty prefilter.
    if (1==m_fspList.size()) {
      return m_fspList.get(0).getQRClause(vcName,isOpt);
    }
    return "("+vcName+") "+"["+""+"]\n";
  }

  public boolean isInUse() {
    return m_isInUse;
  }

  /** Parses a filter string in search or select style into its parts
   */
  public void parseFilterString(String filterString) throws IMException {
    m_isInUse=false;
    m_fspList.clear();
    if (null==filterString || 0==filterString.length()) {
      return;
    }
      m_isInUse=true;
      if (isFilterSearchStyle(filterString)) { // parse in searchfilter style
        m_isSelectStyle=false;
        // "Undefined" means search style without tags, i.e. a bare "~..." or "!~..." string.
        boolean isUndefined=!(filterString.startsWith(SEARCHFILTERPREFIX) && filterString.endsWith(SEARCHFILTERSUFFIX));
        if (!isUndefined) {
          filterString=filterString.substring(SEARCHFILTERPREFIX.length(),filterString.length()-SEARCHFILTERSUFFIX.length());
        }
        m_isGloballyNegated=filterString.startsWith("!");
        if (m_isGloballyNegated) {
          filterString=filterString.substring(1);
        }
        m_isGloballyStrict=!filterString.startsWith("~");
        if (!m_isGloballyStrict) {
          filterString=filterString.substring(1);
        }
        if (!isUndefined) {
          filterString=filterString.substring(1); // cut ">"
        } else if (0==filterString.length()){
          m_isInUse=false;
          return;
        }
      } else {
        m_isSelectStyle=true;
        m_isGloballyStrict=true;
        m_isGloballyNegated=false;
        // In select style only '!' is recognized; '~' cannot occur because such strings are
        // classed as search style.
        if (filterString.startsWith("!")) {
          m_isGloballyNegated=true;
          filterString=filterString.substring(1);
        }
      }
      while (filterString.length()>0) {
        IMFilterStringPart fs=new IMFilterStringPart(this);
        try {
          filterString=fs.parseFilterStringPart(filterString);
        } catch (IMException ex) {
          Helper.DEBUG("IMFilterString.parseFilterString","error: "+ex.getMessage());
          throw ex;
        }
        m_fspList.add(fs);
      }
      // A filter of no parts (a bare "!", empty tags) filters nothing, as an empty one.
      m_isInUse=!m_fspList.isEmpty();
  }

  public int getStatusCode() {
    int status=0;
    // Status bits: 2 for strict, plus 1 for negated, giving values 0 to 3.
    if (m_isGloballyStrict) {
      status+=2;
    }
    if (isNegated()) {
      status++;
    }
    return status;
  }

  public String toString() {
    return generateFilterString();
  }

  public String generateFilterString() {
    if (!m_isInUse) {
      return "";
    }
    StringBuffer sb=new StringBuffer("");
    if (m_isSelectStyle) {
      for (int i=0;i<m_fspList.size();i++) {
        IMFilterStringPart fsp=m_fspList.get(i);
        if (sb.length()>0) {
          sb.append(";");
        }
        sb.append(fsp.generateFilterStringPart());
      }
      // Select style is written without tags, with only the optional leading '!', so reparsing
      // yields the same style.
      return (m_isGloballyNegated?"!":"")+sb.toString();
    }
    sb.append(SEARCHFILTERPREFIX);
      if (m_isGloballyNegated) {
        sb.append("!");
      }
      if (!m_isGloballyStrict) {
        sb.append("~");
      }
      sb.append(">");
      boolean notFirst=false;
      Iterator<IMFilterStringPart> it=null;
      for (it=m_fspList.iterator();it.hasNext();) {
        IMFilterStringPart fsp=it.next();
        if (notFirst) {
          sb.append(";");
        }
        String s=fsp.generateFilterStringPart();
        notFirst=true;
        sb.append(s);
      }
      sb.append(SEARCHFILTERSUFFIX);
    return sb.toString();
  }

  public boolean isNegated() {
    return m_isGloballyNegated;
  }

  public void setNegated(boolean n) {
    m_isGloballyNegated=n;
  }

  public void setStrict(boolean strict) {
    m_isGloballyStrict=strict;
  }

  public void addFilterStringPart(IMFilterStringPart fsp) {
    m_isInUse=true;
    m_fspList.add(fsp);
  }

  /** to be used in select style
   */
  public IMFilterStringPart[] getFilterStringParts() {
    return m_fspList.toArray(new IMFilterStringPart[0]);
  }

  public void setSelectStyle(boolean s) {
    m_isSelectStyle=s;
  }

  public boolean isSelectStyle() {
    return m_isSelectStyle;
  }


}
