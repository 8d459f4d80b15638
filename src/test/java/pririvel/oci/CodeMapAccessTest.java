/*
 * Reads code tables through a server session with CodeMapAccess, over a data copy to which an
 * empty table 4 is added. getCodeMapContents answers a table as KEY=Text pairs joined by |, and
 * mapItem looks up one key in such a string, answering the empty string for an unknown key and for
 * absent, empty or unread tables.
 */
package pririvel.oci;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvstub.ObvServer;
import pririvel.StandIn;
import pririvel.sys.Session;

class CodeMapAccessTest
{
	@Test
	void codeTablesComeFromTheServer(@TempDir Path aDir) throws Exception
	{
		ObvServer lServer = StandIn.start(aDir);
		// Table 4 exists but holds only a comment line, so it answers empty just like the absent
		// table 3.
		Files.writeString(aDir.resolve("data/codes/4.txt"), "# a table with no entries\n");
		try
		{
			CodeMapAccess lAccess = new CodeMapAccess(new Session("localhost", lServer.getPort()), new Object[6]);
			String lColours = lAccess.getCodeMapContents(1);
			assertEquals("R=Red|G=Green|B=Blue", lColours);
			assertEquals("Red", lAccess.mapItem(lColours, "R"));
			assertEquals("Green", lAccess.mapItem(lColours, "G"));
			assertEquals("", lAccess.mapItem(lColours, "Y"));
			assertEquals("US dollar", lAccess.mapItem(lAccess.getCodeMapContents(2), "USD"));
			assertEquals("", lAccess.getCodeMapContents(3));
			assertEquals("", lAccess.getCodeMapContents(4));
			assertEquals("", lAccess.mapItem(lAccess.getCodeMapContents(4), "R"));
			assertEquals("", lAccess.getCodeMapContents(6));
		}
		finally
		{
			lServer.close();
		}
	}
}
