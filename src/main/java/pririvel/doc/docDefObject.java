package pririvel.doc;

public class docDefObject
{
	/*
	 * Types of document definition objects
	 */
	public static final int dotpFIELD = 70; // F
	/**
	 * Type codes are the character codes of the letters shown.
	 */
	public static final int dotpRECORD = 82; // R
	public static final int dotpSEQ = 83; // S

	/*
	 * Returns the type of the document definition object
	 */
	public int GetType()
	{
		return fType;
	}

	/*
	 * The type of the document definition object
	 */
	protected int fType = 0;

	/*
	 * The parent of the object
	 */
	protected docDefObject fParent = null;

	/*
	 * The symbolic name of the field
	 */
	public String Name = null;
}
