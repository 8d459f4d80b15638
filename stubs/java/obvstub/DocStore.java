/*
 * Stand-in for the document application server, which can't be had: its document part. Class
 * definitions come from FOLDER/classes, scripts from FOLDER/scripts; documents are stored in memory.
 * Data moves in the library's transfer format, read and written by the class's tree.
 */
package obvstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import obvstub.ObvServer.Call;
import obvstub.ObvServer.Refused;

class DocStore
{
	private static final int CHUNK = 8000;
	private static final int ROWS_A_PAGE = 50;

	/** A row of a class definition: a field, record, sequence or vector. */
	private static class Node
	{
		int fSeq;
		int fParent;
		char fType;
		char fFormat;
		int fLength;
		int fDecimals;
		String fName;
		String fTag;
		final List<Node> fChildren = new ArrayList<>();

		String tag()
		{
			return fTag.isEmpty() ? fName : fTag;
		}
	}

	private static class DocClass
	{
		String fName;
		String fDescription = "";
		boolean fAutoId;
		int fNextId = 1;
		final List<Node> fRows = new ArrayList<>();
		final Node fRoot = new Node();
		final Map<String, Value> fStored = new HashMap<>();
	}

	/** A node's data: a field's text, or the items of a record, sequence or vector. */
	private static class Value
	{
		final Node fNode;
		String fText;
		final List<Value> fItems = new ArrayList<>();

		Value(Node aNode)
		{
			fNode = aNode;
			if (aNode.fType == 'F')
				fText = "NDIB".indexOf(aNode.fFormat) >= 0 ? "0" : "";
			else if (aNode.fType == 'R')
				for (Node lChild : aNode.fChildren)
					fItems.add(new Value(lChild));
			else if (aNode.fType == 'V')
				resize(aNode.fLength);
		}

		Value copy()
		{
			Value lCopy = new Value(fNode);
			lCopy.fText = fText;
			lCopy.fItems.clear();
			for (Value lItem : fItems)
				lCopy.fItems.add(lItem.copy());
			return lCopy;
		}

		void resize(int aLen)
		{
			while (fItems.size() > aLen)
				fItems.remove(fItems.size() - 1);
			while (fItems.size() < aLen)
				fItems.add(new Value(fNode.fChildren.get(0)));
		}
	}

	/** An open class definition. */
	private static class Definition
	{
		final DocClass fClass;
		int fNextRow;

		Definition(DocClass aClass)
		{
			fClass = aClass;
		}
	}

	/** A document object. */
	private static class Doc
	{
		final DocClass fClass;
		Value fData;
		String fId = "";
		String fMessage = "";
		ByteArrayOutputStream fReceived = new ByteArrayOutputStream();
		byte[] fSending;
		int fDataPos;
		byte[] fXml;
		int fXmlPos;

		Doc(DocClass aClass)
		{
			fClass = aClass;
			fData = new Value(aClass.fRoot);
		}
	}

	private final Map<String, DocClass> fClasses = new HashMap<>();
	private final Map<String, List<String>> fScripts = new HashMap<>();

	DocStore(File aFolder) throws IOException
	{
		for (Path lFile : list(aFolder, "classes"))
			fClasses.put(baseName(lFile), readClass(baseName(lFile), Files.readAllLines(lFile, StandardCharsets.ISO_8859_1)));
		for (Path lFile : list(aFolder, "scripts"))
			fScripts.put(baseName(lFile), Files.readAllLines(lFile, StandardCharsets.ISO_8859_1));
	}

	private static List<Path> list(File aFolder, String aName) throws IOException
	{
		Path lDir = aFolder.toPath().resolve(aName);
		if (!Files.isDirectory(lDir))
			return new ArrayList<>();
		try (Stream<Path> lFiles = Files.list(lDir))
		{
			return lFiles.filter(p -> p.toString().endsWith(".txt")).toList();
		}
	}

	private static String baseName(Path aFile)
	{
		String lName = aFile.getFileName().toString();
		return lName.substring(0, lName.length() - 4);
	}

	/**
	 * DESCRIPTION= and AUTOID= lines, then a row per node: seq parent type format length decimals
	 * name [xmltag].
	 */
	private static DocClass readClass(String aName, List<String> aLines)
	{
		DocClass lClass = new DocClass();
		lClass.fName = aName;
		lClass.fRoot.fType = 'R';
		for (String lLine : aLines)
		{
			lLine = lLine.trim();
			if (lLine.isEmpty() || lLine.startsWith("#"))
				continue;
			if (lLine.startsWith("DESCRIPTION="))
				lClass.fDescription = lLine.substring(12);
			else if (lLine.startsWith("AUTOID="))
				lClass.fAutoId = lLine.substring(7).equals("1");
			else
			{
				String[] lCols = lLine.split("\\s+");
				Node lNode = new Node();
				lNode.fSeq = Integer.parseInt(lCols[0]);
				lNode.fParent = Integer.parseInt(lCols[1]);
				lNode.fType = lCols[2].charAt(0);
				lNode.fFormat = lCols[3].charAt(0);
				lNode.fLength = Integer.parseInt(lCols[4]);
				lNode.fDecimals = Integer.parseInt(lCols[5]);
				lNode.fName = lCols[6];
				lNode.fTag = (lCols.length > 7) ? lCols[7] : "";
				lClass.fRows.add(lNode);
				(lNode.fParent == 0 ? lClass.fRoot : lClass.fRows.get(lNode.fParent - 1)).fChildren.add(lNode);
			}
		}
		return lClass;
	}

	private DocClass docClass(String aName) throws Refused
	{
		DocClass lClass = fClasses.get(aName);
		if (lClass == null)
			throw new Refused(ObvServer.ERR_NOT_FOUND);
		return lClass;
	}

	/** Answers a document call; false when aMethod is none of them. */
	boolean call(String aMethod, Call aCall) throws Refused
	{
		Frame lIn = aCall.fIn;
		Frame lOut = aCall.fOut;
		switch (aMethod)
		{
		case "DOCDEOD":
			aCall.open(new Definition(docClass(lIn.getString())));
			break;
		case "DOCDEGI":
			DocClass lClass = aCall.object(Definition.class).fClass;
			lOut.putString(lClass.fDescription, 80).putShort(Math.min(lClass.fDescription.length(), 80));
			lOut.putByte(lClass.fAutoId ? 1 : 0).putShort(0);
			break;
		case "DOCDEGF":
			fields(aCall.object(Definition.class), lIn.getByte() == 1, lOut);
			break;
		case "DOCDECD":
			aCall.object(Definition.class);
			aCall.end();
			break;
		case "DOCDEDI":
			lClass = aCall.object(Definition.class).fClass;
			synchronized (lClass)
			{
				if (lClass.fStored.remove(lIn.getString()) == null)
					throw new Refused(ObvServer.ERR_NOT_FOUND);
			}
			break;
		case "DOCOBNW":
			aCall.open(new Doc(docClass(lIn.getString())));
			break;
		case "DOCSSGI":
			if (!fScripts.containsKey(lIn.getString()))
				throw new Refused(ObvServer.ERR_NOT_FOUND);
			break;
		default:
			return aMethod.startsWith("DOC") && docCall(aMethod, aCall.object(Doc.class), aCall);
		}
		return true;
	}

	private boolean docCall(String aMethod, Doc aDoc, Call aCall) throws Refused
	{
		Frame lIn = aCall.fIn;
		Frame lOut = aCall.fOut;
		DocClass lClass = aDoc.fClass;
		byte[] lBytes;
		synchronized (lClass)
		{
			switch (aMethod)
			{
			case "DOCOBGI":
				while (lClass.fStored.containsKey(Integer.toString(lClass.fNextId)))
					lClass.fNextId++;
				aDoc.fId = Integer.toString(lClass.fNextId++);
				lOut.putString(aDoc.fId, 26);
				break;
			case "DOCOBSI":
				String lId = lIn.getString();
				if (lId.isEmpty() || lClass.fStored.containsKey(lId))
					throw new Refused(ObvServer.ERR_REFUSED);
				aDoc.fId = lId;
				break;
			case "DOCOBCI":
				lOut.putShort(lClass.fStored.containsKey(lIn.getString()) ? 0 : 1);
				break;
			case "DOCOBOP":
				lId = lIn.getString();
				Value lStored = lClass.fStored.get(lId);
				if (lStored == null)
					throw new Refused(ObvServer.ERR_NOT_FOUND);
				aDoc.fData = lStored.copy();
				aDoc.fId = lId;
				break;
			case "DOCOBSV":
				if (aDoc.fId.isEmpty())
					throw new Refused(ObvServer.ERR_REFUSED);
				lClass.fStored.put(aDoc.fId, aDoc.fData.copy());
				break;
			case "DOCOBGM":
				if (aDoc.fDataPos == 0)
				{
					ByteArrayOutputStream lData = new ByteArrayOutputStream();
					write(aDoc.fData, lData);
					aDoc.fSending = lData.toByteArray();
				}
				aDoc.fDataPos = chunk(aDoc.fSending, aDoc.fDataPos, lOut);
				break;
			case "DOCOBGX":
				if (aDoc.fXmlPos == 0)
					aDoc.fXml = xml(aDoc).getBytes(StandardCharsets.ISO_8859_1);
				aDoc.fXmlPos = chunk(aDoc.fXml, aDoc.fXmlPos, lOut);
				break;
			case "DOCOBSM":
				int lOffset = lIn.getInt();
				lIn.getInt();
				lBytes = lIn.getBytes(lIn.getInt());
				if (lOffset == 0)
					aDoc.fReceived.reset();
				aDoc.fReceived.writeBytes(lBytes);
				break;
			case "DOCOBTC":
				lBytes = aDoc.fReceived.toByteArray();
				aDoc.fReceived.reset();
				aDoc.fDataPos = aDoc.fXmlPos = 0;
				if ((lIn.getByte() == 1) && (lBytes.length > 0))
				{
					Value lData = aDoc.fData.copy();
					read(lData, new ByteArrayInputStream(lBytes));
					aDoc.fData = lData;
				}
				break;
			case "DOCOBED":
				aCall.end();
				break;
			case "DOCSCEX":
				lOut.putInt(runScript(aDoc, lIn.getString()));
				break;
			case "DOCSIGM":
				lOut.putString(aDoc.fMessage, 80);
				break;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * One page of definition rows, at most ROWS_A_PAGE; aFirst starts again at row 1.
	 */
	private static void fields(Definition aDef, boolean aFirst, Frame aOut)
	{
		List<Node> lRows = aDef.fClass.fRows;
		if (aFirst)
			aDef.fNextRow = 0;
		int lEnd = Math.min(lRows.size(), aDef.fNextRow + ROWS_A_PAGE);
		aOut.putInt(lEnd - aDef.fNextRow).putByte(lEnd == lRows.size() ? 1 : 0);
		for (Node lNode : lRows.subList(aDef.fNextRow, lEnd))
		{
			aOut.putShort(lNode.fSeq).putShort(lNode.fParent).putInt(lNode.fLength);
			aOut.putByte(lNode.fType).putByte(lNode.fFormat).putByte(lNode.fDecimals).putByte(0);
			aOut.putString(aDef.fClass.fName, 32).putString(lNode.fName, 32).putString(lNode.fName, 18);
			aOut.putString(lNode.fTag, 30);
		}
		aDef.fNextRow = lEnd;
	}

	/**
	 * Offset, total, length and at most CHUNK bytes of aData from aPos; answers the next position.
	 */
	private static int chunk(byte[] aData, int aPos, Frame aOut)
	{
		int lLen = Math.min(CHUNK, aData.length - aPos);
		aOut.putInt(aPos).putInt(aData.length).putInt(lLen);
		aOut.putBytes(Arrays.copyOfRange(aData, aPos, aPos + lLen));
		return aPos + lLen;
	}

	private static void writeIndex(int aValue, ByteArrayOutputStream aOut)
	{
		aOut.write(aValue >> 8);
		aOut.write(aValue);
	}

	/** Every child of aValue, in the transfer format. */
	private static void write(Value aValue, ByteArrayOutputStream aOut)
	{
		if (aValue.fNode.fType == 'F')
		{
			aOut.writeBytes(aValue.fText.getBytes(StandardCharsets.ISO_8859_1));
			aOut.write(0);
			return;
		}
		if (aValue.fNode.fType == 'S')
			writeIndex(aValue.fItems.size(), aOut);
		writeIndex(aValue.fItems.size(), aOut);
		for (int i = 0; i < aValue.fItems.size(); i++)
		{
			writeIndex(i + 1, aOut);
			write(aValue.fItems.get(i), aOut);
		}
	}

	private static int readIndex(ByteArrayInputStream aIn) throws Refused
	{
		return (readByte(aIn) << 8) | readByte(aIn);
	}

	/** Applies what the library sent: changed children only; a sequence's length resizes it. */
	private static void read(Value aValue, ByteArrayInputStream aIn) throws Refused
	{
		if (aValue.fNode.fType == 'F')
		{
			ByteArrayOutputStream lText = new ByteArrayOutputStream();
			int lByte;
			while ((lByte = readByte(aIn)) != 0)
				lText.write(lByte);
			aValue.fText = lText.toString(StandardCharsets.ISO_8859_1);
			return;
		}
		if (aValue.fNode.fType == 'S')
		{
			int lLen = readIndex(aIn);
			if (lLen > aValue.fNode.fLength)
				throw new Refused(ObvServer.ERR_REFUSED);
			aValue.resize(lLen);
		}
		for (int lCount = readIndex(aIn); lCount > 0; lCount--)
		{
			int lIdx = readIndex(aIn);
			if ((lIdx < 1) || (lIdx > aValue.fItems.size()))
				throw new Refused(ObvServer.ERR_REFUSED);
			read(aValue.fItems.get(lIdx - 1), aIn);
		}
	}

	private static int readByte(ByteArrayInputStream aIn) throws Refused
	{
		int lByte = aIn.read();
		if (lByte < 0)
			throw new Refused(ObvServer.ERR_REFUSED);
		return lByte;
	}

	private static String xml(Doc aDoc)
	{
		StringBuilder lXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		lXml.append('<').append(aDoc.fClass.fName).append('>');
		for (Value lItem : aDoc.fData.fItems)
			xml(lItem, lXml);
		return lXml.append("</").append(aDoc.fClass.fName).append('>').toString();
	}

	private static void xml(Value aValue, StringBuilder aXml)
	{
		String lTag = aValue.fNode.tag();
		aXml.append('<').append(lTag).append('>');
		if (aValue.fNode.fType == 'F')
			aXml.append(aValue.fText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		for (Value lItem : aValue.fItems)
			xml(lItem, aXml);
		aXml.append("</").append(lTag).append('>');
	}

	/**
	 * Sets top-level fields line by line; answers 0, or the number of the line naming no field.
	 */
	private int runScript(Doc aDoc, String aScript) throws Refused
	{
		List<String> lLines = fScripts.get(aScript);
		if (lLines == null)
			throw new Refused(ObvServer.ERR_NOT_FOUND);
		int lSet = 0;
		for (int i = 0; i < lLines.size(); i++)
		{
			String lLine = lLines.get(i).trim();
			if (lLine.isEmpty() || lLine.startsWith("#"))
				continue;
			int lEq = lLine.indexOf('=');
			String lField = (lEq < 0) ? lLine : lLine.substring(0, lEq).trim();
			Value lTarget = null;
			for (Value lItem : aDoc.fData.fItems)
				if ((lItem.fNode.fType == 'F') && lItem.fNode.fName.equals(lField))
					lTarget = lItem;
			if ((lEq < 0) || (lTarget == null))
			{
				aDoc.fMessage = aScript + " line " + (i + 1) + ": no field " + lField;
				return i + 1;
			}
			lTarget.fText = lLine.substring(lEq + 1).trim();
			lSet++;
		}
		aDoc.fMessage = aScript + ": " + lSet + " fields set";
		return 0;
	}
}
