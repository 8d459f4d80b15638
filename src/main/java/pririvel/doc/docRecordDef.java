/*
 * Holds a record's child definitions in order, indexed from 0, with lookup by name. AddField
 * appends a child and sets the child's parent to this record.
 */
package pririvel.doc;

import java.util.Vector;

public class docRecordDef extends docDefObject
{

	private Vector fFields = new Vector();

	public docRecordDef(String aName)
	{
		Name = aName;
		fType = dotpRECORD;
	}

	public int GetCount()
	{
		return fFields.size();
	}

	public docDefObject GetField(int aIdx)
	{
		if ((aIdx < 0) || (aIdx >= fFields.size()))
			return null;
		else
			return (docDefObject)fFields.elementAt(aIdx);
	}

	public int FindField(String aName)
	{
		docDefObject lField;

		for (int i=0; i < fFields.size(); i++)
		{
			lField = (docDefObject)fFields.elementAt(i);
			// Exact, case-sensitive match; with duplicate names, the first index wins.
			if (lField.Name.compareTo(aName) == 0)
				return i;
		}
		return -1;
	}

	protected void AddField(docDefObject aField)
	{
		aField.fParent = this;
		fFields.insertElementAt(aField, fFields.size());
	}
}
