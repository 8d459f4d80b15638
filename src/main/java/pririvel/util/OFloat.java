package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>float</code>.
 */

public class OFloat {
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public float value;
		public OFloat(float x) {
			value = x;
		}
	public float floatValue() {
		return value;
	}
	public String toString() {
		return Float.valueOf(value).toString();
	}
}
