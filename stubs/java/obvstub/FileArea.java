/*
 * Stand-in for the document application server, which can't be had: its file part. Files, text
 * files and their pages live in the file area FOLDER/files; names are relative to it, and a name
 * that would leave it is refused.
 */
package obvstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvstub.ObvServer.Call;
import obvstub.ObvServer.Refused;

class FileArea
{
	private static final int BLOCK = 4000;
	private static final byte LF = 0x0a;
	private static final byte CR = 0x0d;
	private static final byte FF = 0x0c;

	/** A text file open to read: its lines, its pages, and the pages last spooled. */
	private static class TextReader
	{
		final List<byte[]> fLines = new ArrayList<>();
		final List<byte[]> fPages = new ArrayList<>();
		byte[] fSpool = new byte[0];
	}

	/** A text file open to add pages. */
	private static class TextWriter
	{
		final Path fPath;

		TextWriter(Path aPath)
		{
			fPath = aPath;
		}
	}

	private final Path fArea;

	FileArea(File aFolder)
	{
		fArea = aFolder.toPath().resolve("files");
	}

	/** A name of the area; an absolute one, or one with "..", is refused. */
	private Path resolve(String aName) throws Refused
	{
		Path lName = Path.of(aName);
		if (aName.isEmpty() || lName.isAbsolute())
			throw new Refused(ObvServer.ERR_REFUSED);
		for (Path lPart : lName)
			if (lPart.toString().equals(".."))
				throw new Refused(ObvServer.ERR_REFUSED);
		return fArea.resolve(lName);
	}

	private Path existing(String aName) throws Refused
	{
		Path lPath = resolve(aName);
		if (!Files.isRegularFile(lPath))
			throw new Refused(ObvServer.ERR_NOT_FOUND);
		return lPath;
	}

	/** Answers a file call; false when aMethod is none of them. */
	boolean call(String aMethod, Call aCall) throws Refused, IOException
	{
		Frame lIn = aCall.fIn;
		Frame lOut = aCall.fOut;
		switch (aMethod)
		{
		case "OCIFHFO":
			String lName = lIn.getString();
			if (lIn.getByte() == 1)
				aCall.open(new RandomAccessFile(existing(lName).toFile(), "r"));
			else
			{
				RandomAccessFile lFile = new RandomAccessFile(resolve(lName).toFile(), "rw");
				lFile.setLength(0);
				aCall.open(lFile);
			}
			break;
		case "OCIFHFS":
			aCall.object(RandomAccessFile.class).seek(lIn.getInt());
			break;
		case "OCIFHRD":
			byte[] lBytes = new byte[BLOCK];
			int lLen = Math.max(0, aCall.object(RandomAccessFile.class).read(lBytes));
			lOut.putInt(lLen).putBytes(Arrays.copyOf(lBytes, lLen));
			break;
		case "OCIFHWD":
			aCall.object(RandomAccessFile.class).write(lIn.getBytes(lIn.getInt()));
			break;
		case "OCIFHFC":
			aCall.object(RandomAccessFile.class).close();
			aCall.end();
			break;
		case "OCIFSNF":
			Files.createDirectories(resolve(lIn.getString()).getParent());
			break;
		case "OCIFSDF":
			existing(lIn.getString());
			break;
		case "OCITHBR":
			aCall.open(textReader(Files.readAllBytes(existing(lIn.getString()))));
			break;
		case "OCITHPR":
			lines(aCall.object(TextReader.class), lIn.getInt(), lIn.getInt(), lOut);
			break;
		case "OCITHGC":
			lOut.putInt(aCall.object(TextReader.class).fPages.size());
			break;
		case "OCITHSP":
			spool(aCall.object(TextReader.class), lIn.getInt(), lIn.getInt(), lOut);
			break;
		case "OCITHGP":
			byte[] lSpool = aCall.object(TextReader.class).fSpool;
			int lFrom = Math.min(Math.max(0, lIn.getInt()), lSpool.length);
			lBytes = Arrays.copyOfRange(lSpool, lFrom, Math.min(lSpool.length, lFrom + BLOCK));
			lOut.putInt(lBytes.length).putBytes(lBytes);
			break;
		case "OCITHER":
			aCall.object(TextReader.class);
			aCall.end();
			break;
		case "OCITHBW":
			Path lPath = resolve(lIn.getString());
			if (!Files.exists(lPath))
				Files.createFile(lPath);
			aCall.open(new TextWriter(lPath));
			break;
		case "OCITHSW":
			lPath = aCall.object(TextWriter.class).fPath;
			ByteArrayOutputStream lPage = new ByteArrayOutputStream();
			if (Files.size(lPath) > 0)
				lPage.write(FF);
			lPage.writeBytes(lIn.getBytes(lIn.getInt()));
			Files.write(lPath, lPage.toByteArray(), StandardOpenOption.APPEND);
			break;
		case "OCITHEW":
			aCall.object(TextWriter.class);
			aCall.end();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Lines split at LF, a CR before it dropped; pages are the parts between form feeds.
	 */
	private static TextReader textReader(byte[] aText)
	{
		TextReader lReader = new TextReader();
		int lStart = 0;
		for (int i = 0; i < aText.length; i++)
			if (aText[i] == LF)
			{
				int lEnd = ((i > lStart) && (aText[i - 1] == CR)) ? i - 1 : i;
				lReader.fLines.add(Arrays.copyOfRange(aText, lStart, lEnd));
				lStart = i + 1;
			}
		if (lStart < aText.length)
			lReader.fLines.add(Arrays.copyOfRange(aText, lStart, aText.length));
		lStart = 0;
		for (int i = 0; i <= aText.length; i++)
			if ((i == aText.length) || (aText[i] == FF))
			{
				lReader.fPages.add(Arrays.copyOfRange(aText, lStart, i));
				lStart = i + 1;
			}
		return lReader;
	}

	/**
	 * Whole lines from aFrom, each followed by a zero, as many as fit BLOCK bytes.
	 */
	private static void lines(TextReader aReader, int aFrom, int aMost, Frame aOut)
	{
		ByteArrayOutputStream lData = new ByteArrayOutputStream();
		int lLine = Math.max(0, aFrom);
		while ((lLine < aReader.fLines.size()) && (lLine - aFrom < aMost)
			&& (lData.size() + aReader.fLines.get(lLine).length + 1 <= BLOCK))
		{
			lData.writeBytes(aReader.fLines.get(lLine++));
			lData.write(0);
		}
		aOut.putInt(lLine - Math.max(0, aFrom)).putByte(lLine >= aReader.fLines.size() ? 1 : 0);
		aOut.putInt(lData.size()).putBytes(lData.toByteArray());
	}

	/**
	 * Spools aCount pages from page aFirst (from 1), each followed by a zero.
	 */
	private static void spool(TextReader aReader, int aFirst, int aCount, Frame aOut)
	{
		ByteArrayOutputStream lSpool = new ByteArrayOutputStream();
		int lPage = Math.max(1, aFirst);
		for (; (lPage < aFirst + aCount) && (lPage <= aReader.fPages.size()); lPage++)
		{
			lSpool.writeBytes(aReader.fPages.get(lPage - 1));
			lSpool.write(0);
		}
		aReader.fSpool = lSpool.toByteArray();
		aOut.putInt(lPage - Math.max(1, aFirst)).putShort(lPage > aReader.fPages.size() ? 1 : 0);
		aOut.putInt(aReader.fSpool.length).putInt(0);
	}
}
