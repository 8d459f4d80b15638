/*
 * Builds an empty data tree that mirrors a definition tree. Fields get their format's default
 * value, records get one child per defined member, and sequences get elements only when
 * fixed-length. Each child's parent link is set so dirty changes move upward.
 */
package pririvel.doc;

class dataconstructor
{
	/*
	 * CreateFieldData
	 */
	private static DataObj CreateFieldData(docFieldDef aDef)
	{
		ObvDocFieldData lResult;

		lResult = new ObvDocFieldData();
		lResult.fDefObj = aDef;
		lResult.fValue.append(aDef.GetDefaultValue());
		return lResult;
	}

	/*
	 * CreateRecordData
	 */
	private static DataObj CreateRecordData(docRecordDef aDef)
	{
		DataObj lField;
		DataCollection lResult;

		lResult = new DataCollection();
		lResult.fDefObj = aDef;
		// Record members are 0-based in the definition, but the built collection serves them from
		// index 1.
		for (int  i=0; i < aDef.GetCount(); i++)
		{
			lField = CreateDataObject(aDef.GetField(i));
			lField.fParent = lResult;
			lResult.fFields.insertElementAt(lField, lResult.fFields.size());
		}
		lResult.FixedLen = true;
		return lResult;
	}

	/*
	 * CreateSeqData
	 */
	private static DataObj CreateSeqData(docSequenceDef aDef)
	{
		DataCollection lResult;

		lResult = new DataCollection();
		lResult.fDefObj = aDef;
		if (aDef.FixedLen && (aDef.Field != null))
		{
			// SetLength refuses to resize while the collection is marked as fixed
			lResult.FixedLen = false;
			// Fills a fixed sequence to MaxLen elements. When MaxLen is above zero, SetLength also
			// marks the new collection dirty.
			lResult.SetLength(aDef.MaxLen);
		}
		lResult.FixedLen = aDef.FixedLen;
		return lResult;
	}

	/*
	 * Create a data object corresponding to the definition
	 */
	public static DataObj CreateDataObject(docDefObject aDef)
	{
		switch (aDef.GetType())
		{
		case docDefObject.dotpFIELD:
			return CreateFieldData((docFieldDef)aDef);
		case docDefObject.dotpRECORD:
			return CreateRecordData((docRecordDef)aDef);
		case docDefObject.dotpSEQ:
		// Vector definitions are built the same way as sequences.
		case docdef.TYPE_VECTOR:
			return CreateSeqData((docSequenceDef)aDef);
		default:
			return null;
		}
	}
}
