/*
 * Checks the document layer without a server: path parsing against a hand-built definition tree,
 * value formats on single fields, and length and dirty tracking on data collections. row fills one
 * definition row of the kind SetDocClass receives, orderTree links six such rows into a
 * docRecordDef with treeDef.makeTree, and dataconstructor.CreateDataObject builds live data either
 * from that tree or from one docFieldDef.
 */
package pririvel.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FieldRulesTest
{
	private static docfield row(int aSeq, int aParent, char aType, char aFormat, int aLen, int aDec, String aName)
	{
		// Doc_Prnt holds the parent row's Doc_Seq, 0 for the top level, which is how makeTree
		// nests line under lines and item and qty under line.
		docfield lRow = new docfield();
		lRow.Doc_Seq = aSeq;
		lRow.Doc_Prnt = aParent;
		lRow.Doc_Type = (byte)aType;
		lRow.Doc_Fmt = (byte)aFormat;
		lRow.Doc_Len = aLen;
		lRow.Doc_Dec = aDec;
		lRow.Doc_Name.append(aName);
		return lRow;
	}

	/**
	 * The definition tree as SetDocClass builds it from the rows DOCDEGF delivers.
	 */
	private static docRecordDef orderTree()
	{
		docdef lDef = new docdef(null);
		lDef.vDocFields.add(row(1, 0, 'F', 'S', 10, 0, "name"));
		lDef.vDocFields.add(row(2, 0, 'F', 'N', 5, 2, "total"));
		// lines is type S with length 3, which SetLength below treats as its most elements; its
		// element is the record line.
		lDef.vDocFields.add(row(3, 0, 'S', 'X', 3, 0, "lines"));
		lDef.vDocFields.add(row(4, 3, 'R', 'X', 0, 0, "line"));
		lDef.vDocFields.add(row(5, 4, 'F', 'S', 20, 0, "item"));
		lDef.vDocFields.add(row(6, 4, 'F', 'N', 4, 0, "qty"));
		return treeDef.makeTree("", lDef);
	}

	private static ObvDocFieldData field(char aFormat, int aLen, int aDec)
	{
		return (ObvDocFieldData)dataconstructor.CreateDataObject(new docFieldDef("f", aFormat, aLen, aDec));
	}

	private static void assertPath(int[] aExpected, int[] aResult)
	{
		// ReadField answers one index per level and -1 for levels below the path's end, so {3, 2}
		// means lines, element 2, and no field under it.
		assertNotNull(aResult);
		for (int i = 0; i < aResult.length; i++)
			assertEquals(i < aExpected.length ? aExpected[i] : -1, aResult[i], "level " + i);
	}

	@Test
	void fieldPathsResolveToIndexes()
	{
		docRecordDef lTree = orderTree();
		assertPath(new int[] { 1 }, fldread.ReadField(lTree, "name"));
		// Names match regardless of case and surrounding blanks, and blanks inside the brackets
		// are ignored too.
		assertPath(new int[] { 2 }, fldread.ReadField(lTree, " TOTAL"));
		assertPath(new int[] { 3 }, fldread.ReadField(lTree, "lines"));
		assertPath(new int[] { 3, 2 }, fldread.ReadField(lTree, "lines[ 2 ]"));
		assertPath(new int[] { 3, 2, 2 }, fldread.ReadField(lTree, "lines[2].qty"));
		assertPath(new int[] { 3, 1, 1 }, fldread.ReadField(lTree, "Lines[1].Item"));

		// Each of these answers null: unknown or empty names, a dot or index on a plain field, a
		// sequence followed by a field without an index, unclosed or non-numeric brackets, and
		// extra or empty segments.
		for (String lBad : new String[] { "", "nosuch", "name.x", "name[1]", "lines.qty", "lines[2", "lines[2]qty",
				"lines[x]", "lines[2].qty.x", "lines[2]..qty", "name,total" })
			assertNull(fldread.ReadField(lTree, lBad), lBad);
	}

	@Test
	void fieldValuesKeepTheirFormat()
	{
		// Format N with length 5 and 2 decimals leaves 3 integer digits, so 123.45 fits while
		// 1234.5 and 12.345 do not.
		ObvDocFieldData lNum = field('N', 5, 2);
		assertEquals("0", lNum.GetValue());
		assertTrue(lNum.SetValue("123.45"));
		assertEquals("123.45", lNum.GetValue());
		// Stored values are normalized: leading zeros and trailing fraction zeros go, a bare
		// fraction gains 0, and negative zero and empty input both become 0.
		assertTrue(lNum.SetValue("-007.50"));
		assertEquals("-7.5", lNum.GetValue());
		assertTrue(lNum.SetValue(".5"));
		assertEquals("0.5", lNum.GetValue());
		assertTrue(lNum.SetValue("-0.00"));
		assertEquals("0", lNum.GetValue());
		assertTrue(lNum.SetValue(""));
		assertEquals("0", lNum.GetValue());
		// A refused value leaves the previous one in place, here the 0 from the empty input.
		for (String lBad : new String[] { "1234.5", "12.345", "abc", "1.2.3", "-", "1 2 3" })
			assertFalse(lNum.SetValue(lBad), lBad);
		assertEquals("0", lNum.GetValue());

		ObvDocFieldData lInc = field('I', 9, 0);
		assertTrue(lInc.SetValue("123456789012"));
		assertFalse(lInc.SetValue("4.2"));
		ObvDocFieldData lFloat = field('D', 0, 0);
		assertTrue(lFloat.SetValue("-3.14159265"));
		assertEquals("-3.14159265", lFloat.GetValue());
		assertFalse(lFloat.SetValue("pi"));

		ObvDocFieldData lStr = field('S', 3, 0);
		assertEquals("", lStr.GetValue());
		assertTrue(lStr.SetValue("abc"));
		// Format S refuses a value longer than its length and keeps the old value.
		assertFalse(lStr.SetValue("abcd"));
		assertEquals("abc", lStr.GetValue());

		ObvDocFieldData lBool = field('B', 1, 0);
		// Format B accepted 1 and refused both 2 and 10.
		assertTrue(lBool.SetValue("1"));
		assertFalse(lBool.SetValue("2"));
		assertFalse(lBool.SetValue("10"));
		assertEquals("1", lBool.GetValue());

		ObvDocFieldData lChar = field('C', 1, 0);
		assertTrue(lChar.SetValue("x"));
		assertFalse(lChar.SetValue("xy"));
		assertEquals("x", lChar.GetValue());
		// A NUL character is stored as the empty value.
		assertTrue(lChar.SetValue("\0"));
		assertEquals("", lChar.GetValue());

		// Format X refused a date-like string.
		assertFalse(field('X', 8, 0).SetValue("2026-12-18"));
	}

	@Test
	void collectionsTrackLengthAndDirtyState()
	{
		docRecordDef lTree = orderTree();
		// Data collections count fields from 1, so GetField(3) is lines, and a sequence starts
		// with no elements.
		DataCollection lDoc = (DataCollection)dataconstructor.CreateDataObject(lTree);
		DataCollection lLines = (DataCollection)lDoc.GetField(3);
		assertEquals(3, lDoc.GetCount());
		assertEquals(0, lLines.GetCount());
		assertFalse(lDoc.GetDirty());

		// a record is fixed; a sequence grows up to its most elements
		assertFalse(lDoc.SetLength(2));
		// lines takes lengths from 0 to 3 only, while a record refuses any length change.
		assertFalse(lLines.SetLength(4));
		assertFalse(lLines.SetLength(-1));
		assertTrue(lLines.SetLength(2));
		assertEquals(2, lLines.GetCount());
		// Added elements carry default values, qty reading 0, and growing the sequence marks it
		// and the document dirty.
		assertEquals("0", ((ObvDocFieldData)((DataCollection)lLines.GetField(2)).GetField(2)).GetValue());
		assertTrue(lLines.GetDirty());
		assertTrue(lDoc.GetDirty());

		lDoc.ResetDirty();
		assertFalse(lLines.GetDirty());
		// Setting the length the sequence already has is no change and leaves everything clean.
		assertTrue(lLines.SetLength(2));
		assertFalse(lDoc.GetDirty());

		// a changed field marks every collection above it, and resetting clears them all
		ObvDocFieldData lQty = (ObvDocFieldData)((DataCollection)lLines.GetField(1)).GetField(2);
		assertTrue(lQty.SetValue("12"));
		// A changed field marks only its own ancestors: element 1 turns dirty while element 2
		// stays clean.
		assertTrue(lLines.GetField(1).GetDirty());
		assertFalse(lLines.GetField(2).GetDirty());
		assertTrue(lDoc.GetDirty());
		lDoc.ResetDirty();
		assertFalse(lQty.GetDirty());
		assertFalse(lDoc.GetDirty());

		// shrinking back to the length last reset to leaves the collection dirty
		assertTrue(lLines.SetLength(1));
		// Shrinking removes elements from the end, so element 1 keeps its 12.
		assertTrue(lDoc.GetDirty());
		assertEquals(1, lLines.GetCount());
		assertEquals("12", ((ObvDocFieldData)((DataCollection)lLines.GetField(1)).GetField(2)).GetValue());
	}
}
