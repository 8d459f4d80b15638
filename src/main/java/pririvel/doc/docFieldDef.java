package pririvel.doc;

public class docFieldDef extends docDefObject
{

	/*
	 * Format types for document fields
	 */

	public static final int tpfmBOOLEAN = 'B';
	/**
	 * Format codes are the character codes of their letters; PutValue has no case for dates, so
	 * date values are always rejected.
	 */
	public static final int tpfmCHARACTER = 'C';
	public static final int tpfmNUMERIC = 'N';
	public static final int tpfmSTRING = 'S';
	public static final int tpfmDATE = 'X';
	public static final int tpfmINCREMENTAL = 'I';
	public static final int tpfmFLOAT = 'D';

	/*
	 * The format of the field
	 */
	public int Format = 0;

	/*
	 * The length of the field
	 */
	public int Length = 0;

	/*
	 * The number of decimals of the field
	 */
	public int Decimals = 0;

	public docFieldDef(String aName, int aFormat, int aLen, int aDec)
	{
		fType = dotpFIELD;

		Name = aName;
		Format = aFormat;
		Length = aLen;
		Decimals = aDec;
	}

	/*
	 * Default value for fields
	 */
	public String GetDefaultValue()
	{
		// Numeric formats default to "0", text-like formats to an empty value.
		switch (Format)
		{
		case tpfmNUMERIC:
			return "0";
		case tpfmBOOLEAN:
			return "0";
		case tpfmCHARACTER:
			return "";
		case tpfmFLOAT:
			return "0";
		case tpfmINCREMENTAL:
			return "0";
		case tpfmSTRING:
			return "";
		case tpfmDATE:
			return "";
		default:
			return "";
		}
	}

}
