/*
 * Tests INIFormatReader lookups by section and topic, TStringList as a keyed name=value list with
 * a duplicate check, cloning and array mode, and FileNameInformation's path splitting and file
 * rename in a temporary folder.
 */
package pririvel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
	@Test
	void iniFilesAreReadBySectionAndTopic()
	{
		INIFormatReader lReader = new INIFormatReader(new StringReader(
			"; settings\n[Server]\nhost = localhost\nport=7400\n\n[Client]\nname=demo\n"));
		// Section and topic match ignoring case, and spaces around the equals sign are trimmed.
		assertEquals("localhost", lReader.readString("server", "HOST", "none"));
		assertEquals("7400", lReader.readString("Server", "port", "none"));
		// A topic of another section, or a missing section, yields the default.
		assertEquals("none", lReader.readString("Server", "name", "none"));
		assertEquals("none", lReader.readString("Other", "host", "none"));
		assertEquals(1, lReader.getSection("Client").count());
		assertNull(lReader.getSection("Other"));

		// a line before any section, or an empty section name, leaves only the defaults
		assertEquals("none", new INIFormatReader(new StringReader("host=x\n[Server]\nhost=y\n"))
			.readString("Server", "host", "none"));
		assertNull(new INIFormatReader(new StringReader("[Server]\nhost=y\n[]\n")).getSection("Server"));
	}

	@Test
	void keyedStringListsFindItemsByName()
	{
		TStringList lList = new TStringList();
		Object lObj = new Object();
		// add answers the new index, or -1 when refused; addObject keeps an object beside the
		// name.
		assertEquals(0, lList.add("alpha=1"));
		// Name and value are trimmed, so " Beta = 2 " is kept as Beta=2.
		assertEquals(1, lList.add(" Beta = 2 "));
		assertEquals(2, lList.addObject("gamma", lObj));
		assertEquals(-1, lList.add("=3"));
		assertEquals("Beta=2", lList.get(1));
		assertEquals("gamma=", lList.get(2));
		// Lookups ignore case; an unknown name gives -1 or null.
		assertEquals("2", lList.valueOf("BETA"));
		assertEquals(1, lList.indexOf("beta"));
		assertEquals(-1, lList.indexOf("delta"));
		assertSame(lObj, lList.objectOf("Gamma"));
		assertNull(lList.valueOf("delta"));
		// An index past the end also gives null.
		assertNull(lList.get(3));

		// duplicates are refused, ignoring case, only once the check is on
		assertEquals(3, lList.add("ALPHA=4"));
		lList.setDuplicateCheck();
		assertEquals(-1, lList.add("alpha=5"));
		// Of the two alpha items, the first one, with value 1, is found.
		assertEquals("1", lList.valueOf("alpha"));

		// The clone is separate: adding to it leaves the original at 4 items.
		TStringList lClone = lList.clone();
		lClone.add("delta=6");
		assertEquals(5, lClone.count());
		assertEquals(4, lList.count());
		assertEquals("2", lClone.valueOf("beta"));

		// in array mode items stay whole and no name is looked up
		TStringList lArray = new TStringList();
		lArray.resetKeyedList();
		lArray.add(" x = y ");
		assertEquals(" x = y ", lArray.get(0));
		assertNull(lArray.valueOf("x"));
	}

	@Test
	void fileNamesAreSplitAndRenamed(@TempDir Path aDir) throws Exception
	{
		// Both / and \ separate folders, and a bare name comes back whole.
		assertEquals("c.txt", FileNameInformation.extractFileName("/a/b/c.txt"));
		assertEquals("c.txt", FileNameInformation.extractFileName("a\\b\\c.txt"));
		assertEquals("c.txt", FileNameInformation.extractFileName("c.txt"));
		// The folder comes without its last separator, and is empty when there is none.
		assertEquals("/a/b", FileNameInformation.extractFileDir("/a/b/c.txt"));
		assertEquals("", FileNameInformation.extractFileDir("c.txt"));
		// Only the last dot counts, and not one in a folder part.
		assertEquals(".gz", FileNameInformation.extractFileExt("c.tar.gz"));
		assertEquals("", FileNameInformation.extractFileExt("readme"));
		assertEquals("", FileNameInformation.extractFileExt("dir.v1/readme"));
		assertEquals("c.bak", FileNameInformation.changeFileExt("c.txt", ".bak"));
		// A name starting with a dot is all extension, so it is replaced whole.
		assertEquals(".bak", FileNameInformation.changeFileExt(".cfg", ".bak"));
		assertEquals("readme.bak", FileNameInformation.changeFileExt("readme", ".bak"));
		assertEquals("dir.v1/readme.bak", FileNameInformation.changeFileExt("dir.v1/readme", ".bak"));
		assertEquals("/tmp" + File.separator, FileNameInformation.validateDirectory("/tmp"));
		assertEquals("/tmp/", FileNameInformation.validateDirectory("/tmp/"));

		Path lFrom = Files.writeString(aDir.resolve("a.txt"), "x");
		String lTo = aDir.resolve("b.txt").toString();
		assertTrue(FileNameInformation.renameFile(lFrom.toString(), lTo));
		assertFalse(Files.exists(lFrom));
		assertEquals("x", Files.readString(Path.of(lTo)));
		// The source is gone after the first rename, so the second rename answers false.
		assertFalse(FileNameInformation.renameFile(lFrom.toString(), lTo));
	}
}
