package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>double</code>.
 */
public class ODouble {	
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public double value;
	
	public ODouble(double x) {
		value = x;
	}
	public double doubleValue() {
		return value;
	}
	public String toString() {
		return Double.valueOf(value).
			toString();
	}
}
