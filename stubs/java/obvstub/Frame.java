/*
 * Stand-in for the document application server, which can't be had: one frame of its wire
 * protocol, read or written little-endian with every value aligned to its size from the start of
 * the frame, as the library's MsgBuilder does.
 */
package obvstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Frame
{
	static final int HEADER = 12;
	static final int RESULTS = 32;
	static final byte TYPE_REQUEST = 0;
	static final byte TYPE_REPLY = 1;
	static final byte TYPE_CONTROL = 8;
	private static final byte[] MAGIC = { 'O', 'B', 'V', 'C' };

	private byte[] fData;
	private int fPos;
	private ByteArrayOutputStream fOut;

	/**
	 * Reads one frame; null at the end of the stream.
	 */
	static Frame read(InputStream aIn) throws IOException
	{
		DataInputStream lIn = new DataInputStream(aIn);
		byte[] lHeader = new byte[HEADER];
		try
		{
			lIn.readFully(lHeader);
		}
		catch (java.io.EOFException e)
		{
			return null;
		}
		if (!Arrays.equals(Arrays.copyOf(lHeader, 4), MAGIC))
			throw new IOException("not a frame");
		Frame lFrame = new Frame();
		lFrame.fData = Arrays.copyOf(lHeader, HEADER + le(lHeader, 8, 4));
		lIn.readFully(lFrame.fData, HEADER, lFrame.fData.length - HEADER);
		lFrame.fPos = HEADER;
		return lFrame;
	}

	/**
	 * A reply to be written: results go from 32 on, the header and reply fields are filled in by
	 * send.
	 */
	static Frame reply()
	{
		Frame lFrame = new Frame();
		lFrame.fOut = new ByteArrayOutputStream();
		lFrame.fOut.write(new byte[RESULTS], 0, RESULTS);
		return lFrame;
	}

	byte type()
	{
		return fData[7];
	}

	private static int le(byte[] aData, int aPos, int aLen)
	{
		int lValue = 0;
		for (int i = aLen - 1; i >= 0; i--)
			lValue = (lValue << 8) | (aData[aPos + i] & 0xFF);
		return lValue;
	}

	/** Reads a value of aLen bytes at aPos without moving the cursor. */
	int intAt(int aPos, int aLen)
	{
		return aLen == 4 ? le(fData, aPos, 4) : (short)le(fData, aPos, aLen);
	}

	private void align(int aSize)
	{
		fPos = (fPos + aSize - 1) & ~(aSize - 1);
	}

	int getInt()
	{
		align(4);
		fPos += 4;
		return intAt(fPos - 4, 4);
	}

	byte getByte()
	{
		return fData[fPos++];
	}

	byte[] getBytes(int aLen)
	{
		fPos += aLen;
		return Arrays.copyOfRange(fData, fPos - aLen, fPos);
	}

	/**
	 * A string: int32 n, then n bytes, the text ending at the first zero among the first n-1.
	 */
	String getString()
	{
		byte[] lBytes = getBytes(getInt());
		int lLen = 0;
		while ((lLen < lBytes.length - 1) && (lBytes[lLen] != 0))
			lLen++;
		return new String(lBytes, 0, lLen, StandardCharsets.ISO_8859_1);
	}

	/** The method name of a request, the 8 bytes at 24 up to a zero; its arguments follow. */
	String method()
	{
		int lEnd = 24;
		while ((lEnd < 32) && (fData[lEnd] != 0))
			lEnd++;
		fPos = 32;
		return new String(fData, 24, lEnd - 24, StandardCharsets.ISO_8859_1);
	}

	private void pad(int aSize)
	{
		while ((fOut.size() % aSize) != 0)
			fOut.write(0);
	}

	Frame putShort(int aValue)
	{
		pad(2);
		fOut.write(aValue);
		fOut.write(aValue >> 8);
		return this;
	}

	Frame putInt(int aValue)
	{
		pad(4);
		for (int i = 0; i < 4; i++)
			fOut.write(aValue >> (8 * i));
		return this;
	}

	Frame putByte(int aValue)
	{
		fOut.write(aValue);
		return this;
	}

	Frame putBytes(byte[] aData)
	{
		fOut.write(aData, 0, aData.length);
		return this;
	}

	/**
	 * A string cut to aWidth bytes, the width the library reads, and one zero.
	 */
	Frame putString(String aText, int aWidth)
	{
		byte[] lText = aText.getBytes(StandardCharsets.ISO_8859_1);
		int lLen = Math.min(lText.length, aWidth);
		putInt(lLen + 1);
		fOut.write(lText, 0, lLen);
		fOut.write(0);
		return this;
	}

	int size()
	{
		return fOut.size();
	}

	/**
	 * Sends the reply: header, invoke id, session, object, exception type and code, then the
	 * results unless there is an exception.
	 */
	void send(OutputStream aOut, int aInvoke, int aSession, int aObject, int aExcType, int aExcCode)
		throws IOException
	{
		byte[] lData = fOut.toByteArray();
		if (aExcType != 0)
			lData = Arrays.copyOf(lData, RESULTS);
		System.arraycopy(MAGIC, 0, lData, 0, 4);
		lData[4] = 1;
		lData[5] = 1;
		lData[6] = 1;
		lData[7] = TYPE_REPLY;
		setLe(lData, 8, 4, lData.length - HEADER);
		setLe(lData, 14, 2, aInvoke);
		setLe(lData, 16, 4, aSession);
		setLe(lData, 20, 4, aObject);
		setLe(lData, 26, 2, aExcType);
		setLe(lData, 28, 4, aExcCode);
		aOut.write(lData);
		aOut.flush();
	}

	private static void setLe(byte[] aData, int aPos, int aLen, int aValue)
	{
		for (int i = 0; i < aLen; i++)
			aData[aPos + i] = (byte)(aValue >> (8 * i));
	}
}
