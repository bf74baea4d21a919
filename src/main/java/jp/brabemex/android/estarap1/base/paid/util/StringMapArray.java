package jp.brabemex.android.estarap1.base.paid.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class StringMapArray extends CopyOnWriteArrayList<StringMap> {

	/**
	 * @see CopyOnWriteArrayList
	 */
	public StringMapArray(StringMap[] toCopyIn) {
		super(toCopyIn);
	}
	
	/**
	 * 
	 * @see CopyOnWriteArrayList
	 */
	public StringMapArray(Collection<? extends StringMap> c) {
		super(c);
	}
	
	/**
	 * 
	 * @see CopyOnWriteArrayList
	 */
	public StringMapArray() {
		super();
	}
	
	/**
	 * 
	 * @see List 
	 * @param index 
	 * @return the element at the specified position in this list. return an empty map if the element is null
	 */
	public StringMap get(int index) {
		StringMap ret;
		// CopyOnWriteArrayList allows null elements. A null slot gives a new empty map that is not
		// stored back, so writes to it are lost. An index out of range still throws.
		ret = super.get(index);
		if (ret == null) {
			ret = new StringMap();
		}
		return ret;
	}
}
