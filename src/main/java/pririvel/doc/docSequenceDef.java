package pririvel.doc;

/**
 * Describes a repeated element; MaxLen caps how far SetLength may grow or preset the data.
 */
public class docSequenceDef extends docDefObject
{

	/*
	 * The defintion of the elementes in the sequence
	 */
	public docDefObject Field = null;

	/*
	 * Indicates whether the sequence has a fixed length
	 */
	public boolean FixedLen;

	/*
	 * Indicates the maximum length of unbounded sequences
	 */
	public int MaxLen = 0;

	public docSequenceDef(boolean aFixedLen, String aName, int aMaxLen)
	{
		FixedLen = aFixedLen;
		MaxLen = aMaxLen;
		Name = aName;
		fType = dotpSEQ;
	}
}
