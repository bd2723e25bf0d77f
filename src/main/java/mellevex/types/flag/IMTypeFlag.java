package mellevex.types.flag;

import mellevex.types.enumeration.IMTypeEnum;

/**
 * A flag: "yes" or "no". Its subclasses keep a set of flags, one code a character.
 */
public class IMTypeFlag extends IMTypeEnum {

	public String[] enumValues() {
		// The two values the flag's choice filter offers.
		return new String[] {"yes", "no"};
	}
}
