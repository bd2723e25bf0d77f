package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The state of a scheduler order, a number such as "-40"; its names are in the types setting
 * os.cfg (state="name").
 */
public class IMTypeos extends IMTypeEnum {

	private static IMProperties names() {
		// Both paths are passed again on every call, so the names are looked up anew each time.
		return IMEnv.getConfigProperties(IMEnv.getEnv("CONF") + "/types/os.cfg",
				IMEnv.getEnv("CLASSES_HOME") + "/mellevex/types/config/os.cfg");
	}

	/** The name of the state; a state without one shows as it is. */
	public static String getDisplayedValue(String state) {
		// The state itself serves as its name when os.cfg has none.
		return names().getProperty(state, state);
	}

	/** The states, in their order. */
	public String[] enumValues() {
		List<String> states = new ArrayList<String>(names().stringPropertyNames());
		// Sorts numerically, so "-40", "-5", "10" keep that order instead of string order. A key
		// that is not a number throws NumberFormatException.
		Collections.sort(states, new Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.parseInt(a) - Integer.parseInt(b);
			}
		});
		return states.toArray(new String[0]);
	}

	public String displayText(String value) {
		return value == null ? "" : getDisplayedValue(value);
	}
}
