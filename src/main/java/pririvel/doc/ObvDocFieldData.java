package pririvel.doc;

import pririvel.util.OInteger;

public class ObvDocFieldData extends DataObj
{
	// The server's decimal separator is always a '.'
	private final static char fServerDecSep = '.';
	protected StringBuffer fValue = new StringBuffer(0);

	public ObvDocFieldData()
	{
	}


	/*
	 * SetServerValue
	 */

	public void SetServerValue(String aVal)
	{
		fValue.setLength(0);
		fValue.append(aVal);
	}


	/*
	 * GetServerValue
	 */
	public String GetServerValue()
	{
		return fValue.toString();
	}

	/*
	 * ReadInteger
	 */
	private static boolean ReadInteger(String aVal, int aPos, OInteger aTextLen,
					   OInteger aIntPos, OInteger aIntLen)
	{
		int lPos = aPos;
		boolean lFirst = false;

		int lLen = aVal.length();

		if (aPos >= lLen)
			return false;
		else
		{
			// Leading zeros are skipped, so for "007" the text length is 3 but the integer part
			// starts at the 7 with length 1.
			aIntPos.value = lPos;
			while (lPos < lLen)
			{
				char lChar = aVal.charAt(lPos);
				if ((lChar == '0') || (lChar == '1') || (lChar == '2') || (lChar == '3') ||
				    (lChar == '4') || (lChar == '5') || (lChar == '6') ||
				    (lChar == '7') || (lChar == '8') || (lChar == '9'))
				{
					lPos++;
					if (lChar == '0')
					{
						if (!lFirst)
							aIntPos.value++;
					}
					else
						lFirst = true;
				}
				else
					break;
			}
			aTextLen.value = lPos - aPos;
			aIntLen.value = lPos - aIntPos.value;
			return true;
		}
	}

	/*
	 * ReadDecimals
	 */
	private static boolean ReadDecimals(String aVal, int aPos, int aLen,
					    OInteger aTextLen, OInteger aIntPos, OInteger aIntLen)
	{
		// Scans backwards from the end so trailing zeros are dropped; for "5.250" the decimals
		// text is "250" and the kept decimals are "25".
		int lPos = aLen - 1;
		boolean lFirst = false;

		if ((aPos >= aLen) || (aLen > aVal.length()))
			return false;
		else
		{
			aIntPos.value = lPos;
			while (lPos >= aPos)
			{
				char lChar = aVal.charAt(lPos);
				if ((lChar == '0') || (lChar == '1') || (lChar == '2') || (lChar == '3') ||
				    (lChar == '4') || (lChar == '5') || (lChar == '6') ||
				    (lChar == '7') || (lChar == '8') || (lChar == '9'))
				{
					lPos--;
					if (lChar == '0')
					{
						if (!lFirst)
							aIntPos.value--;
					}
					else
						lFirst = true;
				}
				else
					break;
			}
			aTextLen.value = aLen - lPos - 1;
			aIntLen.value = aIntPos.value - lPos;
			// The reported start is the first digit after the scan stopped, normally just past the
			// separator.
			aIntPos.value = lPos + 1;
			return true;
		}
	}

	/*
	 * PutNumber
	 */
	private static boolean PutNumber(String aNum, int aInt, int aDec, StringBuffer aServerVal)
	{

		boolean lNeg;
		OInteger lIntPos,   // The start position of the integer
				 lIntLen,    // The length of the integer
				 lIntText,   // The length of the integer text description
				 lDecPos,    // The start position of the decimal places
				 lDecLen,    // The length of the decimals
				 lDecText;   // The length of the decimal text description

		// An empty string is stored as "0".
		if ("".equals(aNum))
			aNum = "0";
		lIntPos = new OInteger(0);
		lIntLen = new OInteger(0);
		lIntText = new OInteger(0);
		lDecPos = new OInteger(0);
		lDecLen = new OInteger(0);
		lDecText = new OInteger(0);

		// The '-' sign mean negative numbers
		int lPos;
		// Only a leading '-' is accepted as a sign; '+' makes the integer part empty.
		if (aNum.charAt(0) == '-')
			lPos = 1;
		else
			lPos = 0;
		lNeg = (lPos == 1);

		// Must start with the integer part
		if (!ReadInteger(aNum, lPos, lIntText, lIntPos, lIntLen))
			return false;
		else
		{
			lPos += lIntText.value;

			// Continue with decimal places
			if (!ReadDecimals(aNum, lPos, aNum.length(), lDecText, lDecPos, lDecLen))
				lDecText.value = lDecLen.value = 0;

			// At least one of the parts must be present
			if ((lIntText.value == 0) && (lDecText.value == 0))
				return false;
			else
			{
				// If a decimal part exists then the number must not have any characters
				// between the integer and the decimal places
				if ((lDecText.value > 0) && ((lIntPos.value + lIntLen.value + 1) != lDecPos.value))
					return false;
				// Check if the values are within limits
				else if (((aInt >= 0) && (lIntLen.value > aInt)) ||
				         ((aDec >= 0) && (lDecLen.value > aDec)))
					return false;
				else
				{
					// Since it's OK put the server value
					aServerVal.setLength(0);
					// An all-zero value such as "-0.00" is stored as plain "0" without sign.
					if ((lIntLen.value == 0) && (lDecLen.value == 0))
						aServerVal.append('0');
					else
					{
						// Copy the integer and decimal places to the server value
						if (lNeg)
							aServerVal.append('-');
						if (lIntLen.value == 0)
							aServerVal.append('0');
						else
							aServerVal.append(aNum.substring(lIntPos.value,
											 lIntPos.value + lIntLen.value));
						if (lDecLen.value > 0)
						{
							aServerVal.append(fServerDecSep);
							aServerVal.append(aNum.substring(lDecPos.value,
											 lDecPos.value + lDecLen.value));
						}
					}
					return true;
				}
			}
		}
	}

	/*
	 * PutValue
	 */
	private boolean PutValue(String aVal)
	{
		docFieldDef lDef;

		if (fDefObj.GetType() != docDefObject.dotpFIELD)
			return false;
		else
		{
			lDef = (docFieldDef)fDefObj;
			switch (lDef.Format)
			{
			case docFieldDef.tpfmBOOLEAN:
				if (aVal.length() == 1)
				{
					char lChar = aVal.charAt(0);
					if ((lChar == '0') || (lChar == '1'))
					{
						fValue.setLength(0);
						fValue.append(aVal);
						return true;
					}
				}
				return false;
			case docFieldDef.tpfmCHARACTER:
				if (aVal.length() > 1)
					return false;
				else
				{
					fValue.setLength(0);
					// A single NUL character is stored as an empty value.
					if ((aVal.length() == 1) && (aVal.getBytes()[0] != 0))
						fValue.append(aVal);
					return true;
				}
			case docFieldDef.tpfmNUMERIC:
				// Length includes the decimals, so Length 5 with Decimals 2 allows 3 integer
				// digits.
				return PutNumber(aVal, lDef.Length - lDef.Decimals, lDef.Decimals, fValue);
			case docFieldDef.tpfmSTRING:
				if (aVal.length() > lDef.Length)
					return false;
				else
				{
					fValue.setLength(0);
					fValue.append(aVal);
					return true;
				}
			case docFieldDef.tpfmINCREMENTAL:
				return PutNumber(aVal, -1, 0, fValue);
			case docFieldDef.tpfmFLOAT:
				return PutNumber(aVal, -1, -1, fValue);
			default:
				return false;
			}
		}
	}

	/*
	 * SetValue
	 */
	public boolean SetValue(String aVal)
	{
		// The field is only marked dirty when the value passed the format check.
		if (PutValue(aVal))
		{
			SetDirty(true);
			return true;
		}
		else
			return false;
	}

	/*
	 * GetValue
	 */
	public String GetValue()
	{
		return fValue.toString();
	}
}
