/*
 * Treats a field value as a count of seconds, kept as a decimal integer string, and shows it as
 * days plus a time of day. parseValue splits the count; displayText formats one value and
 * displayFilter formats a "start:end" range. canonize works the other way, turning shown text back
 * into seconds through getValue.
 */
package mellevex.types.number;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDateTimeInterval;
import mellevex.util.Helper;

import java.math.BigInteger;

public class IMTypeDateTimeInterval extends IMTypeNumber {

	public IMFilter getFilter(int filterMode) {
		return new IMFilterDateTimeInterval(filterMode);
	}

	public String displayText(String text) {

                String result = "";

                // Null or empty text, and any text parseValue rejects (such as non-digits, where
                // BigInteger throws), yields an empty string. The day prefix appears only for a
                // positive day count.
                if (text!=null&&!"".equals(text)) {
                   try {
                      IMDateTimeIntervalObject dti = parseValue(text);
                      if (dti.m_days>0) {
                         result = result + dti.m_days + " d. ";
                      }
	              result = result + Helper.getIntWithZeros(dti.m_hours,2) + ":" +
			               Helper.getIntWithZeros(dti.m_minutes,2) + ":" +
			               Helper.getIntWithZeros(dti.m_seconds,2); 
                   } catch (Exception e) {
                      result = "";
                   }
                }

                return result;

	}

	/** The interval as displayText shows it ("[D d. ]HH:MM:SS") as its second count; other text stays. */
	public String canonize(String text) {
		text = super.canonize(text);
		// The whole text must match. When the optional day group is absent it reaches getValue as
		// null, which counts as zero days. Example: "1 d. 01:01:01" becomes "90061".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:(\\d+) d\\. )?(\\d+):(\\d+):(\\d+)").matcher(text);
		return m.matches() ? getValue(m.group(1), m.group(2), m.group(3), m.group(4)) : text;
	}

	public String displayFilter(String text) {
		String result = "";

                // The text is split at the first colon. "3600:7200" shows the start, a dash and
                // the end; ":7200" shows a dash and the end; "3600:" or a bare "3600" shows the
                // start and a trailing dash.
                int startTagPosition = text.indexOf(":");
                String startText = null;
                String endText = null;
                if (startTagPosition!=-1) {
                   if (startTagPosition>0) {
                      startText = text.substring(0, startTagPosition);
                   }
                   if (startTagPosition<text.length()-1) {
                      endText = text.substring(startTagPosition+1);
                   }
                } else {
                   startText = text;
                }

                // A side that fails to parse is silently left out. A parsed start ends with its
                // own dash, so the end adds a dash only when no start text was given.
                if (startText!=null) {
                   try {
                      IMDateTimeIntervalObject dti = parseValue(startText);
                      if (dti.m_days>0) {
                         result = result + dti.m_days + " d. ";
                      }
                      result = result + Helper.getIntWithZeros(dti.m_hours,2) + ":" +
                                        Helper.getIntWithZeros(dti.m_minutes,2) + ":" +
                                        Helper.getIntWithZeros(dti.m_seconds,2) + "-";
                   } catch (Exception e) {}
                }

                if (endText!=null) {
                   try {
                      if (startText==null) {
                         result = result + "-";
                      }
                      IMDateTimeIntervalObject dti = parseValue(endText);
                      if (dti.m_days>0) {
                         result = result + dti.m_days + " d. ";
                      }
                      result = result +
			               Helper.getIntWithZeros(dti.m_hours,2) + ":" +
			               Helper.getIntWithZeros(dti.m_minutes,2) + ":" +
			               Helper.getIntWithZeros(dti.m_seconds,2); 
                   } catch (Exception e) {}
                }

		return result;
	}

	/**
	 * Whole days come from integer division by 86400, and the rest is split by 3600 and 60.
	 * Example: 90061 gives 1 day with 3661 left, then 1 hour with 61 left, then 1 minute and 1
	 * second.
	 */
	public static IMDateTimeIntervalObject parseValue(String text) throws Exception {
           BigInteger bi = new BigInteger(text);
           BigInteger bd = bi.divide(new BigInteger("86400"));
           int days = bd.intValue();
           if (days>0) {
              bi = bi.subtract(bd.multiply(new BigInteger("86400")));
           }
           int value = bi.intValue();
           int hours = value / 3600;
           value = value - hours*3600;
           int minutes = value / 60;
           int seconds = value - minutes*60;
           return new IMDateTimeIntervalObject(days, hours, minutes, seconds);
	}

	/**
	 * A part that is null or not an int counts as zero instead of failing. The result is
	 * days*86400 + hours*3600 + minutes*60 + seconds as a decimal string, so (null, "1", "02",
	 * "03") gives "3723".
	 */
	public static String getValue(String days, String hours, String minutes, String seconds) {
           int vDays = 0;
           try {
              vDays = Integer.parseInt(days);
           } catch (Exception e) {}
           int vHours = 0;
           try {
              vHours = Integer.parseInt(hours);
           } catch (Exception e) {}
           int vMinutes = 0;
           try {
              vMinutes = Integer.parseInt(minutes);
           } catch (Exception e) {}
           int vSeconds = 0;
           try {
              vSeconds = Integer.parseInt(seconds);
           } catch (Exception e) {}
           BigInteger bi = new BigInteger(""+vDays);
           bi = bi.multiply(new BigInteger("86400"));
           bi = bi.add(new BigInteger(""+vHours*3600));
           bi = bi.add(new BigInteger(""+vMinutes*60));
           bi = bi.add(new BigInteger(""+vSeconds));
           return bi.toString();
        }
}
