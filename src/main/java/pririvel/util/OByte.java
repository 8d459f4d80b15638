package pririvel.util;

/**
 * The Object wrapper for the primitive type <code>byte</code>.
 */
public class OByte {
	/**
	 * A public mutable field lets callers pass the value back by reference.
	 */
	public byte value;
	public OByte(byte x) {
		value = x;
	}
	public byte byteValue() {
		return value;
	}
	public String toString() {
		return Byte.valueOf(value).
			toString();
	}
}
