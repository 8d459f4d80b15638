package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>short</code>.
 */

public class OShort {	
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public short value;
		public OShort(short x) {
			value=x;
		}
	public short shortValue() {
		return value;
	}
	public String toString() {
		return Short.valueOf(value).
			toString();
	}
}
