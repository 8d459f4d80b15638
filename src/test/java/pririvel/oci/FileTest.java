/*
 * Moves files between the client and the files area of a server started for each test. ocifhobj
 * downloads into memory or into a local directory and uploads from a stream, ocithobj reads text
 * files whole or by page, and the ocithstb and ocifsstb calls write pages and check names. All
 * tests share one association on one session, and local copies go to a new local directory.
 */
package pririvel.oci;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvstub.ObvServer;
import pririvel.StandIn;
import pririvel.sys.Association;
import pririvel.sys.Session;

class FileTest
{
	/**
	 * The expected text of guide.txt with CR LF line ends and form feeds between its three pages,
	 * as a whole-file read answers it.
	 */
	private static final String GUIDE_CRLF = "Stand-in data: a text file of the stand-in server (stubs/), not real data.\r\n"
		+ "Page one: the guide.\r\n\fPage two: orders.\r\nEach order has lines.\r\n\fPage three: customers.\r\n";

	@TempDir
	Path fDir;
	private ObvServer fServer;
	private Session fSession;
	private Association fCtx;
	private Path fArea;
	private String fLocal;

	@BeforeEach
	void startServer() throws Exception
	{
		fServer = StandIn.start(fDir);
		fSession = new Session("localhost", fServer.getPort());
		fCtx = fSession.NewAssociation();
		fArea = fDir.resolve("data").resolve("files");
		// The separator is appended so that expected local names are just fLocal plus the file
		// name.
		fLocal = Files.createDirectory(fDir.resolve("local")) + File.separator;
	}

	@AfterEach
	void stopServer() throws Exception
	{
		fSession.release();
		fServer.close();
	}

	private static byte[] binary(int aLen)
	{
		byte[] lData = new byte[aLen];
		for (int i = 0; i < aLen; i++)
			lData[i] = (byte)(i * 7);
		return lData;
	}

	private static byte[] bytes(String aText)
	{
		return aText.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	void filesDownload() throws Exception
	{
		Files.write(fArea.resolve("small.bin"), binary(10));
		Files.write(fArea.resolve("large.bin"), binary(9000));
		// 8000 is the memory limit: the 10 bytes stay in memory with isFile false and no local
		// name, while the 9000 bytes go to a local file under the server name and memory is null.
		ocifhobj lFiles = new ocifhobj(fCtx, 8000, fLocal);

		assertTrue(lFiles.download("small.bin", "", false));
		assertFalse(lFiles.isFile);
		assertArrayEquals(binary(10), lFiles.memory);
		assertEquals("", lFiles.getfullFileName());

		assertTrue(lFiles.download("large.bin", "", false));
		assertTrue(lFiles.isFile);
		assertNull(lFiles.memory);
		assertEquals(fLocal + "large.bin", lFiles.getfullFileName());
		assertArrayEquals(binary(9000), Files.readAllBytes(Path.of(lFiles.getfullFileName())));

		// With a name and zip set, the file is packed into that name plus .zip, and the single
		// entry keeps the server file name.
		assertTrue(lFiles.download("large.bin", "packed", true));
		assertEquals(fLocal + "packed.zip", lFiles.getfullFileName());
		try (ZipInputStream lZip = new ZipInputStream(Files.newInputStream(Path.of(lFiles.getfullFileName()))))
		{
			assertEquals("large.bin", lZip.getNextEntry().getName());
			assertArrayEquals(binary(9000), lZip.readAllBytes());
		}

		// a text file comes through the text reader, with CR LF line ends
		assertTrue(lFiles.download("guide.txt", "", false));
		assertEquals(GUIDE_CRLF, new String(lFiles.memory, "ISO-8859-1"));

		// A failed download clears both results, isFile and memory.
		assertFalse(lFiles.download("missing.bin", "", false));
		assertFalse(lFiles.isFile);
		assertNull(lFiles.memory);
	}

	@Test
	void uploadedFileDownloadsTheSame() throws Exception
	{
		// A limit of 100000 keeps the 9000 bytes in memory, so the round trip compares byte for
		// byte, and the server copy lies in the subdirectory the name gives.
		ocifhobj lFiles = new ocifhobj(fCtx, 100000, fLocal);
		assertTrue(lFiles.upload(new ByteArrayInputStream(binary(9000)), "up/load.bin"));
		assertTrue(lFiles.download("up/load.bin", "", false));
		assertArrayEquals(binary(9000), lFiles.memory);
		assertArrayEquals(binary(9000), Files.readAllBytes(fArea.resolve("up/load.bin")));

		// A name that climbs out of the area with .., a null stream and an empty name are all
		// refused, and nothing appears outside the area.
		assertFalse(lFiles.upload(new ByteArrayInputStream(binary(10)), "../outside.bin"));
		assertFalse(Files.exists(fDir.resolve("data/outside.bin")));
		assertFalse(lFiles.upload(null, "x.bin"));
		assertFalse(lFiles.upload(new ByteArrayInputStream(binary(10)), ""));
	}

	@Test
	void textFileIsRead() throws Exception
	{
		ocithobj lText = new ocithobj(fCtx, "guide.txt");
		// Active tells whether the file opened; close clears it.
		assertTrue(lText.Active);
		ByteArrayOutputStream lStream = new ByteArrayOutputStream();
		assertTrue(lText.getFile(lStream));
		assertEquals(GUIDE_CRLF, lStream.toString("ISO-8859-1"));
		lText.close();
		assertFalse(lText.Active);

		lText = new ocithobj(fCtx, "guide.txt");
		// downloadFile writes into the given directory under the given name and keeps the full
		// path in downloadFileName.
		assertTrue(lText.downloadFile(fLocal, "copy.txt"));
		assertEquals(fLocal + "copy.txt", lText.downloadFileName);
		assertArrayEquals(bytes(GUIDE_CRLF), Files.readAllBytes(Path.of(fLocal, "copy.txt")));
		lText.close();

		// downloadFileByteArray answers null unless the text is shorter than the limit: a limit
		// equal to the text's length already gives null.
		assertArrayEquals(bytes(GUIDE_CRLF), new ocithobj(fCtx, "guide.txt").downloadFileByteArray(1000));
		assertNull(new ocithobj(fCtx, "guide.txt").downloadFileByteArray(GUIDE_CRLF.length()));

		// more lines than one reply holds
		StringBuilder lLong = new StringBuilder();
		for (int i = 0; i < 500; i++)
			lLong.append("line ").append(i).append('\n');
		Files.writeString(fArea.resolve("long.txt"), lLong);
		// The LF lines come back with CR LF ends, complete across the replies.
		assertEquals(lLong.toString().replace("\n", "\r\n"),
			new String(new ocithobj(fCtx, "long.txt").downloadFileByteArray(100000), "ISO-8859-1"));

		ocithobj lMissing = new ocithobj(fCtx, "missing.txt");
		assertFalse(lMissing.Active);
		assertFalse(lMissing.getFile(new ByteArrayOutputStream()));
		// A file that did not open is not Active, getFile fails and every page reads empty.
		assertEquals("", lMissing.getPage(1));
	}

	@Test
	void pagesAreReadAndAdded() throws Exception
	{
		ocithobj lGuide = new ocithobj(fCtx, "guide.txt");
		// Pages split at form feeds and count from 1; a single page comes with LF line ends and no
		// form feed, and a page past the end is empty.
		assertEquals(3, lGuide.getPageCount());
		assertEquals("Page two: orders.\nEach order has lines.\n", lGuide.getPage(2));
		assertEquals("Page three: customers.\n", lGuide.getPage(3));
		assertEquals("", lGuide.getPage(4));
		lGuide.close();

		String lLongPage = "x".repeat(5000);
		// OCITHBW begins writing to a name, each OCITHSW adds one page from its length and bytes,
		// and OCITHEW ends; the 5000-character page comes back whole.
		assertTrue(ocithstb.OCITHBW(fCtx, "notes.txt"));
		assertTrue(ocithstb.OCITHSW(fCtx, 5, bytes("first")));
		assertTrue(ocithstb.OCITHSW(fCtx, lLongPage.length(), bytes(lLongPage)));
		assertTrue(ocithstb.OCITHEW(fCtx));

		ocithobj lNotes = new ocithobj(fCtx, "notes.txt");
		assertEquals(2, lNotes.getPageCount());
		assertEquals("first", lNotes.getPage(1));
		assertEquals(lLongPage, lNotes.getPage(2));
		lNotes.close();

		// Writing to an existing file adds pages, so guide.txt grows from 3 pages to 4.
		assertTrue(ocithstb.OCITHBW(fCtx, "guide.txt"));
		assertTrue(ocithstb.OCITHSW(fCtx, 4, bytes("more")));
		assertTrue(ocithstb.OCITHEW(fCtx));
		assertEquals(4, new ocithobj(fCtx, "guide.txt").getPageCount());
	}

	@Test
	void fileNamesAreChecked() throws Exception
	{
		// OCIFSDF answered true for an existing file in the area and false for a missing file, a
		// path with .. and a directory; OCIFSNF accepts a relative new name and creates its
		// directories, and refuses an absolute path.
		assertTrue(ocifsstb.OCIFSDF(fCtx, "guide.txt"));
		assertFalse(ocifsstb.OCIFSDF(fCtx, "missing.txt"));
		assertFalse(ocifsstb.OCIFSDF(fCtx, "../codes/1.txt"));
		assertTrue(ocifsstb.OCIFSNF(fCtx, "new/dir/file.bin"));
		assertTrue(Files.isDirectory(fArea.resolve("new/dir")));
		assertFalse(ocifsstb.OCIFSNF(fCtx, "/tmp/file.bin"));
		assertFalse(ocifsstb.OCIFSDF(fCtx, "new/dir"));
	}
}
