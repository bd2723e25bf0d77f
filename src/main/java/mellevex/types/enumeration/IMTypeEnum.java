package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.tables.FieldManager;
import mellevex.types.IMType;

/**
 * A type whose values are a fixed list; its filter is a choice among them. A strict enumeration
 * takes no other values.
 */
public abstract class IMTypeEnum extends IMType {

	public abstract String[] enumValues();

	/**
	 * A subclass can make its values depend on the field manager; this default ignores it.
	 */
	public String[] enumValues(FieldManager fm) {
		return enumValues();
	}

	public boolean isStrictEnum() {
		// A subclass returns false to accept values outside the list.
		return true;
	}

	public IMFilter getFilter(int filterMode) {
		return new IMFilterSelect(filterMode);
	}
}
