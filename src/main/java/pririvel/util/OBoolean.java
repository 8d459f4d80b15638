package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>boolean</code>.
 */

public class OBoolean {
	/**
	 * The field is public and mutable, so the wrapper can serve as an out parameter.
	 */
	public boolean value;
	
		public OBoolean(boolean x) {
			value = x;
		}
	public boolean booleanValue() {
		return value;
	}
	public String toString() {
		return Boolean.valueOf(value).
			toString();
	}
}
