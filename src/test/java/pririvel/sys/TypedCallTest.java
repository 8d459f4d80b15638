/*
 * Runs a Session against EchoPeer, a loopback thread that echoes each request body as its reply,
 * so typed values put into an Association must come back in order through the matching getters.
 * Setting fFault spoils replies, and invokeMethod must then answer false.
 */
package pririvel.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TypedCallTest
{
	/**
	 * Ways a reply is spoiled: FAULT_INVOKE_ID bumps byte 14, FAULT_SESSION bumps byte 16, and
	 * FAULT_EXCEPTION sets byte 26 to 2.
	 */
	private static final int FAULT_NONE = 0;
	private static final int FAULT_INVOKE_ID = 1;
	private static final int FAULT_SESSION = 2;
	private static final int FAULT_EXCEPTION = 3;

	/**
	 * A peer that answers hand-made frames: ORBPOSS with session 7, any other request with its
	 * own arguments as results, the reply spoiled as fFault says.
	 */
	private static class EchoPeer extends Thread
	{
		final ServerSocket fListener = new ServerSocket(0);
		/**
		 * Set by the test thread and read by the peer thread; volatile makes each new value
		 * visible to the peer.
		 */
		volatile int fFault = FAULT_NONE;

		EchoPeer() throws IOException
		{
			// Daemon, so a peer blocked in accept or readFully cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run()
		{
			try (Socket lSocket = fListener.accept())
			{
				DataInputStream lIn = new DataInputStream(lSocket.getInputStream());
				while (true)
				{
					byte[] lFrame = new byte[12];
					lIn.readFully(lFrame);
					// Body length comes from bytes 8 and 9, little-endian: 0x14, 0x00 gives 20,
					// and the frame grows to 32 bytes.
					int lLen = (lFrame[8] & 0xFF) | ((lFrame[9] & 0xFF) << 8);
					lFrame = Arrays.copyOf(lFrame, 12 + lLen);
					lIn.readFully(lFrame, 12, lLen);
					// ORBPOSS at bytes 24..30 opens the session; that reply is cut to 32 bytes,
					// which drops the arguments.
					boolean lSessionCall = new String(lFrame, 24, 7).equals("ORBPOSS");
					if (lSessionCall)
						lFrame = Arrays.copyOf(lFrame, 32);
					lFrame[7] = 1;
					lFrame[8] = (byte)(lFrame.length - 12);
					lFrame[9] = (byte)((lFrame.length - 12) >> 8);
					// Clears the method name so those reply bytes start at zero before a fault is
					// applied.
					Arrays.fill(lFrame, 24, 32, (byte)0);
					if (lSessionCall)
					{
						// Session 7 as a little-endian int in bytes 16..19, the id checked after
						// the Session is built.
						Arrays.fill(lFrame, 16, 20, (byte)0);
						lFrame[16] = 7;
					}
					else if (fFault == FAULT_INVOKE_ID)
						lFrame[14]++;
					else if (fFault == FAULT_SESSION)
						lFrame[16]++;
					else if (fFault == FAULT_EXCEPTION)
						lFrame[26] = 2;
					lSocket.getOutputStream().write(lFrame);
				}
			}
			catch (IOException e)
			{
				// the test is over
			}
		}
	}

	@Test
	void typedValuesGoOutAndComeBack() throws Exception
	{
		EchoPeer lPeer = new EchoPeer();
		Session lSession = new Session("localhost", lPeer.fListener.getLocalPort());
		assertEquals(7, lSession.getId());
		Association lCtx = lSession.NewAssociation();

		// The arguments are echoed, so the results are read back in this order and with these
		// types.
		assertTrue(lCtx.setupMethod("ECHOALL"));
		lCtx.putInteger(-123456);
		lCtx.putDouble(0.1);
		lCtx.putShort(-2);
		lCtx.putUshort(65535);
		lCtx.putOctet((byte)-3);
		lCtx.putBoolean(true);
		lCtx.putFloat(1.5f);
		lCtx.putDouble(-2.75e300);
		lCtx.putString("Müller & Co", 20);
		lCtx.putString("ABCDEFGHIJK", 10);
		lCtx.putByteArray(new byte[] { 0, 1, 2, (byte)255 }, 0, 4);
		// a stream that gives its bytes in two reads
		lCtx.putStream(new SequenceInputStream(new ByteArrayInputStream("str".getBytes()),
			new ByteArrayInputStream("eam".getBytes())), 6);
		assertTrue(lCtx.invokeMethod(false));

		assertEquals(-123456, lCtx.getInteger());
		assertEquals(0.1, lCtx.getDouble());
		assertEquals(-2, lCtx.getShort());
		assertEquals(65535, lCtx.getUshort());
		// The octet -3 read unsigned: 256 - 3 = 253.
		assertEquals(253, lCtx.getUChar());
		assertTrue(lCtx.getBoolean());
		assertEquals(1.5f, lCtx.getFloat());
		assertEquals(-2.75e300, lCtx.getDouble());
		assertEquals("Müller & Co", lCtx.getString(20));
		// Eleven letters put at width 10 come back cut to ten.
		assertEquals("ABCDEFGHIJ", lCtx.getString(10));
		byte[] lBytes = new byte[4];
		assertTrue(lCtx.getByteArray(lBytes, 0, 4));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte)255 }, lBytes);
		ByteArrayOutputStream lStream = new ByteArrayOutputStream();
		assertTrue(lCtx.getStream(lStream, 6));
		assertEquals("stream", lStream.toString());
		assertTrue(lCtx.checkTransferring());
		// reading past the reply fails
		assertFalse(lCtx.getByteArray(lBytes, 0, 1));

		// text as long as its field still ends with a zero
		byte[] lBuffer = new byte[32];
		MsgBuilder lMsg = new MsgBuilder(lBuffer);
		lMsg.resetMsg(MsgBuilder.OBV_MTYPE_REQUEST);
		// The eighth letter gives way to the zero, and the text starts right after the 12-byte
		// header.
		assertTrue(lMsg.put_string("ABCDEFGH", 8, null));
		assertEquals("ABCDEFG\0", new String(lBuffer, 12, 8));

		for (int lFault : new int[] { FAULT_INVOKE_ID, FAULT_SESSION, FAULT_EXCEPTION })
		{
			lPeer.fFault = lFault;
			Association lFaulty = lSession.NewAssociation();
			assertTrue(lFaulty.setupMethod("ECHOALL"));
			lFaulty.putInteger(1);
			assertFalse(lFaulty.invokeMethod(false), "fault " + lFault);
		}
		lPeer.fFault = FAULT_NONE;
		// a put that fails stops the call, and the connection stays free for the next one
		Association lRefused = lSession.NewAssociation();
		assertTrue(lRefused.setupMethod("ECHOALL"));
		// 70000 exceeds the short maximum of 32767, so this put is expected to fail.
		lRefused.putShort(70000);
		assertFalse(lRefused.invokeMethod(false));
		Association lAgain = lSession.NewAssociation();
		assertTrue(lAgain.setupMethod("ECHOALL"));
		lAgain.putInteger(5);
		assertTrue(lAgain.invokeMethod(false));
		assertEquals(5, lAgain.getInteger());
		lSession.release();
		lPeer.fListener.close();
	}
}
