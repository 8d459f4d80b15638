/*
 * Builds a binary code map file and checks how CodeMapFile reads its tables by number and key.
 * writeCodeMapFile lays out a header block, one entry block per table that lists where the table's
 * text lies, then the text in 64-byte blocks; the test reads contents and single keys, a refused
 * table, and files that are missing or not code maps.
 */
package pririvel.oci;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeMapFileTest
{
	private static final int BLOCK = 64;

	/**
	 * Writes a code map file: a header block, one entry block per table, then the tables' text in
	 * 64-byte data blocks, all little-endian.
	 */
	private static Path writeCodeMapFile(Path aDir, String[] aNames, String[] aTexts) throws Exception
	{
		int lDataBlocks = 0;
		for (String lText : aTexts)
			lDataBlocks += (lText.length() + BLOCK - 1) / BLOCK;
		int lBlocks = 1 + aNames.length + lDataBlocks;
		ByteBuffer lFile = ByteBuffer.allocate(lBlocks * BLOCK).order(ByteOrder.LITTLE_ENDIAN);
		// The header holds a fixed signature, the table count, the value 2 and the total block
		// count.
		lFile.putInt(0x2540843).putShort((short)aNames.length).putShort((short)2).putInt(lBlocks);
		// Data blocks start right after the entry blocks, and lNext moves on by each table's block
		// count.
		int lNext = 1 + aNames.length;
		for (int i = 0; i < aNames.length; i++)
		{
			byte[] lText = aTexts[i].getBytes(StandardCharsets.ISO_8859_1);
			int lCount = (lText.length + BLOCK - 1) / BLOCK;
			lFile.position((i + 1) * BLOCK);
			lFile.put(aNames[i].getBytes(StandardCharsets.ISO_8859_1));
			// From offset 19 the entry holds the block count, a zero short, the text length in
			// bytes, two zero ints, then one block number for each data block.
			lFile.position((i + 1) * BLOCK + 19);
			lFile.put((byte)lCount).putShort((short)0).putShort((short)lText.length).putInt(0).putInt(0);
			for (int j = 0; j < lCount; j++)
				lFile.putShort((short)(lNext + j));
			lFile.position(lNext * BLOCK);
			lFile.put(lText);
			lNext += lCount;
		}
		return Files.write(aDir.resolve("codes.map"), lFile.array());
	}

	@Test
	void tablesAreReadByNumberAndKey(@TempDir Path aDir) throws Exception
	{
		Path lPath = writeCodeMapFile(aDir, new String[] { "COLORS", "SIZES", "BROKEN" }, new String[] {
			"DESCRIPTION=Colours of the catalogue\r\nDEFAULT=R\r\nR=Red\r\nG=Green\r\nB=Blue\r\n",
			"DESCRIPTION=Sizes\nS=Small\nL=Large",
			"S=Small\nL=Large" });
		CodeMapFile lFile = new CodeMapFile(lPath.toString());

		// The size is one more than the 3 tables written, which are numbered from 1, so 0 and 4
		// answer null.
		assertEquals(4, lFile.codeMapTableSize());
		// The DESCRIPTION and DEFAULT lines stay out of the table, and both CR LF and LF line ends
		// are read.
		assertEquals("R=Red|G=Green|B=Blue", lFile.getCodeMapContents(1));
		assertEquals("Green", lFile.getCodeMap(1).get("G"));
		assertNull(lFile.getCodeMap(1).get("DEFAULT"));
		assertEquals("Large", lFile.mapItem(2, "L"));
		assertEquals("", lFile.mapItem(2, "M"));
		// a table that does not start with its description is refused
		assertNull(lFile.getCodeMap(3));
		// A refused table reads as the empty string rather than null.
		assertEquals("", lFile.getCodeMapContents(3));
		assertNull(lFile.getCodeMap(0));
		assertNull(lFile.getCodeMap(4));

		// a missing file holds no tables
		CodeMapFile lMissing = new CodeMapFile(aDir.resolve("missing.map").toString());
		assertEquals(0, lMissing.codeMapTableSize());
		assertNull(lMissing.getCodeMap(1));

		// neither does a file that is not a code map
		Path lText = Files.writeString(aDir.resolve("notes.txt"), "Not a code map, only a line of text.\n".repeat(10));
		CodeMapFile lInvalid = new CodeMapFile(lText.toString());
		assertEquals(0, lInvalid.codeMapTableSize());
		assertNull(lInvalid.getCodeMap(1));
		assertEquals("", lInvalid.mapItem(1, "A"));
	}
}
