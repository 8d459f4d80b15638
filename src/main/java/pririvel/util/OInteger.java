package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>int</code>.
 */

public class OInteger {
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public int value;
		public OInteger(int x) {
			value = x;
		}
	public int intValue() {
		return value;
	}
	public String toString() {
		return Integer.valueOf(value).
			toString();
	}
}
