package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>char</code>.
 */

public class OCharacter {	
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public char value;
	
		public OCharacter(char x) {
			value = x;
		}
	public char charValue() {
		return value;
	}
	public String toString() {
		return Character.valueOf(value).
			toString();
	}
}
