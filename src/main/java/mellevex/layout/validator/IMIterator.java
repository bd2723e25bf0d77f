/*
 * Abstract record cursor: advance with next, read columns by id, reach a parent IMIterator.
 */
package mellevex.layout.validator;

public abstract class IMIterator
{
	abstract public boolean isEmpty();
	
	abstract public boolean next();
	
	abstract public String getValue(String colid);

	abstract public IMIterator getParent();
}
