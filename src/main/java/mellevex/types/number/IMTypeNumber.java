/*
 * Turns numeric filter text into SQL conditions and also checks single values against it in
 * memory. A filter holds ';'-separated terms, each a single value or a "low:high" range with
 * either side open. checkedNum reads every bound as a double string, applies K, M or G as powers
 * of 1024, and uses a fallback for text it cannot read. Display uses '-' as the range separator
 * and SQL building uses ':'; displayFilter and filterSQLClauseAND swap between them.
 */
package mellevex.types.number;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterNumber;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.StringTokenizer;

public class IMTypeNumber extends IMType {

	public IMFilter getFilter(int filterMode) {
		return new IMFilterNumber(filterMode);
	}

	public String displayFilter(String expr) {
		return expr.replace(':', '-');
	}
	
	static String checkedNum(String num, double defaultValue) {
		if (num==null || num.length()==0)
			return String.valueOf(defaultValue);
		String numberPart = num;
		char c = 'N';
		int len = num.length();
		boolean allTokensRead = false;
		// The loop body runs once, since every path breaks or returns, so at most one trailing
		// suffix letter is stripped.
		while (!allTokensRead) {
			allTokensRead = true;
			char lastChar = num.charAt(len-1);
			if ('0'<=lastChar && lastChar<='9') {
				numberPart = num;
				break;
			}
			if (lastChar!='K' && lastChar!='M' && lastChar!='G' || len-1<=0)
				return String.valueOf(defaultValue);
			numberPart = num.substring(0,len-1);
			c = lastChar;
			break;
		}
		// only sign, digits, ',' and '.' allowed in the number part
		if (!Helper.containsOnly(numberPart, "0..9,.-"))
			return String.valueOf(defaultValue);
		// The character check still lets through text such as "1,5" or "--", which is no number
		// either and yields the default.
		double returnValue;
		try {
			returnValue = Double.parseDouble(numberPart);
		} catch (NumberFormatException nfe) {
			return String.valueOf(defaultValue);
		}
		// Example: "2K" leaves the number part "2" with c set to 'K', giving 2.0*1024 = "2048.0".
		double coe = 1.0;
		if (c=='K')
			coe = 1024.0;
		else if (c=='M')
			coe = 1024.0*1024.0;
		else if (c=='G')
			coe = 1024.0*1024.0*1024.0;
		return String.valueOf(returnValue*coe);
	}

	public String filterSQLClauseAND(String dbField, String expr) {
		if (dbField==null || dbField.length()==0)
			return "[ empty dbName at FilNum ]";
		if (expr==null || expr.length()==0)
			return "[ empty query string at FilNum ]";
		return filterSQLClauseANDNum(dbField, expr.replace('-',':'));
	}

	public static String filterSQLClauseANDNum(String dbField, String querystr) {
		StringBuffer b = new StringBuffer("");
		boolean negative = false;
		// A leading '!' negates the whole OR group. Example: "!5;10:20" on field F gives " AND NOT
		// ( F=5.0 OR F>=10.0 AND F<=20.0 )". SQL binds AND before OR, so each range stays one
		// term.
		if (querystr.startsWith("!")) {
			negative = true;
			querystr = querystr.substring(1);
		}
		StringTokenizer st = new StringTokenizer(querystr,";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if ("".equals(token) || ":".equals(token))
				continue;
			if (b.length()>0)
				b.append(" OR ");
			// An unreadable single value or lower bound falls back to Long.MAX_VALUE, and an
			// unreadable upper bound falls back to -Long.MAX_VALUE.
			int tagPosition = token.indexOf(':');
			if (tagPosition==-1) {
				// A positive exponent is rewritten as "E+" because Double.toString gives large
				// values like "9.2E18" without a sign; small ones such as "1.0E-4" keep theirs.
				b.append(dbField).append("=").append(checkedNum(token, +Long.MAX_VALUE).replaceFirst("E(?!-)", "E+"));
			} else {
				if (tagPosition!=0)
					b.append(dbField).append(">=").append(checkedNum(token.substring(0,tagPosition),+Long.MAX_VALUE).replaceFirst("E(?!-)", "E+"));
				if (!token.endsWith(":")) {
					if (tagPosition!=0) b.append(" AND ");
					b.append(dbField).append("<=").append(checkedNum(token.substring(tagPosition+1),-Long.MAX_VALUE).replaceFirst("E(?!-)", "E+"));
				}
			}
		}
		if (negative && b.length()!=0) {
			return " AND NOT ( "+b+" )";
		} else if (b.length()>0) {
			return " AND ( "+b+" ) ";
		} else {
			return "";
		}

	}

	public boolean isMatching(String filter, String value, boolean defaultValue) {
		// A value containing characters other than digits, ',', '.' and '-' gives the caller's
		// default, as does any parse failure below. A filter without ':' becomes "x:x", an exact
		// match.
		if (value==null || "".equals(value) || !Helper.containsOnly(value, "0..9,.-"))
			return defaultValue;
		if (filter==null || "".equals(filter))
			return true;
		if (filter.indexOf(':')==-1)
			filter = filter+":"+filter;
		int tagPosition = filter.indexOf(':');
		if (tagPosition==-1)
			return true;
		try {
			double valueToCheck = Double.parseDouble(value);
			if (tagPosition!=0) {
				// Unreadable bounds fall back to the widest doubles, so they exclude nothing.
				// Example: filter "1K:" with value "2000" passes, since 2000 >= 1024 and the open
				// upper end is skipped.
				if (valueToCheck<Double.parseDouble(checkedNum(filter.substring(0,tagPosition),-Double.MAX_VALUE))) {
					return false;
				}
			}
			if (!filter.endsWith(":")) {
				if (Double.parseDouble(checkedNum(filter.substring(tagPosition+1),+Double.MAX_VALUE))<valueToCheck) {
					return false;
				}
			}
			return true;
		} catch (Throwable t) {}
		return defaultValue;
	}

}
