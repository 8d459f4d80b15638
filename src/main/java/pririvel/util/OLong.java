package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>long</code>.
 */

	 public class OLong { public long value;
		/**
		 * The public mutable value field lets callers pass the value back by reference.
		 */
		public OLong(long x) {
			value = x;
		}
	public long longValue() {
		return value;
	} 
	public String toString() {
		return Long.valueOf(value).
			toString();
	}
}
