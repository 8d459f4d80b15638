/*
 * Holds an ordered list of child data objects and keeps its dirty flag in step with them. It is
 * dirty when its size differs from the size recorded at the last reset, or when any direct child
 * is dirty. A child's SetDirty triggers CalcDirty here. SetLength grows or shrinks a resizable
 * sequence, building new elements from the sequence definition.
 */
package pririvel.doc;

import java.util.Vector;

public class DataCollection extends DataObj
{
	/**
	 * Child count recorded by the last ResetDirty, compared against the current size by CalcDirty.
	 */
	private int fRefLen = 0;
	protected Vector fFields = new Vector(0, 5);
	public boolean FixedLen = true;

	/*
	 * GetCount
	 */
	public int GetCount()
	{
		return fFields.size();
	}

	/*
	 * GetField
	 */
	public DataObj GetField(int aIdx)
	{
		// Indexes are 1-based: with three fields, 1..3 map to slots 0..2, while 0 and 4 return
		// null.
		if ((aIdx >= 1) && (aIdx <= fFields.size()))
			return (DataObj)fFields.elementAt(aIdx - 1);
		else
			return null;
	}

	/*
	 * CalcDirty
	 */
	protected void CalcDirty()
	{
		boolean lDirty;

		lDirty = fFields.size() != fRefLen;
		if (!lDirty)
		{
			for (int i=1; i <= fFields.size(); i++)
				if (GetField(i).fDirty)
				{
					lDirty = true;
					break;
				}
		}
		SetDirty(lDirty);
	}

	/*
	 * InternalResetDirty
	 */
	private void InternalResetDirty(DataCollection aField)
	{
		DataObj lField;

		aField.fRefLen = aField.fFields.size();
		for (int i=1; i <= aField.fFields.size(); i++)
		{
			lField = aField.GetField(i);
			lField.fDirty = false;
			if (lField.getClass() == this.getClass())
				InternalResetDirty((DataCollection)lField);
		}
	}

	/*
	 * ResetDirty
	 */
	public void ResetDirty()
	{
		InternalResetDirty(this);
		SetDirty(false);
	}

	/*
	 * SetLength
	 */
	public boolean SetLength(int aLen)
	{
		DataObj lField;
		docSequenceDef lDef;

		// The cast runs only after the first two tests fail, so fDefObj must be a docSequenceDef
		// whenever FixedLen is false.
		if (FixedLen || (aLen < 0) || (aLen > (lDef = (docSequenceDef)fDefObj).MaxLen))
			return false;
		else if (aLen == fFields.size())
			return true;
		else
		{
			while (fFields.size() > aLen)
				fFields.removeElementAt(fFields.size() - 1);
			while (fFields.size() < aLen)
			{
				lField = dataconstructor.CreateDataObject(lDef.Field);
				fFields.insertElementAt(lField, fFields.size());
				lField.fParent = this;
			}
			SetDirty(true);
			return true;
		}
	}
}
