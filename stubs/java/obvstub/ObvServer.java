/*
 * Stand-in for the document application server, which can't be had: a small server that answers
 * what the pririvel library sends, over the same framed protocol, keeping sessions, objects and
 * documents in memory and its data in a folder (shared/stand-in.md describes it). It is not the
 * real server. Started as
 *
 *    java -cp target/test-classes obvstub.ObvServer PORT FOLDER
 *
 * listening on 127.0.0.1 only (PORT 0: any free port).
 */
package obvstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ObvServer
{
	static final int EXC_SYSTEM = 1;
	static final int EXC_USER = 2;
	static final int SYS_OBJECT_NOT_EXIST = 6;

	/** User exception codes of the stand-in's own. */
	static final int ERR_UNKNOWN_METHOD = 1;
	static final int ERR_REFUSED = 2;
	static final int ERR_NOT_FOUND = 3;

	/** The most a reply frame may hold, header included: the library's buffer. */
	static final int MAX_FRAME = 16384;

	private static final int CTRL_CREATE = 0;
	private static final int CTRL_START = 8;
	private static final int CTRL_END = 12;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final AtomicInteger fNextId = new AtomicInteger(1);

	/** A failed call: the exception the reply carries. */
	static class Refused extends Exception
	{
		final int fType;
		final int fCode;

		Refused(int aCode)
		{
			this(EXC_USER, aCode);
		}

		Refused(int aType, int aCode)
		{
			fType = aType;
			fCode = aCode;
		}
	}

	static class Sess
	{
		final int fId = fNextId.getAndIncrement();
		final Map<Integer, Object> fObjects = new HashMap<>();
		String fUser = "";
		String fLanguage = "";
	}

	private static class Conn
	{
		final Socket fSocket;
		final String fConnected = now();
		String fSent = "";
		String fReceived = "";
		Sess fBound;
		Sess fLast;

		Conn(Socket aSocket)
		{
			fSocket = aSocket;
		}
	}

	/** One request: its arguments, the reply's results and the object it works on. */
	static class Call
	{
		final Frame fIn;
		final Frame fOut;
		final Sess fSess;
		int fObject;

		Call(Frame aIn, Frame aOut, Sess aSess, int aObject)
		{
			fIn = aIn;
			fOut = aOut;
			fSess = aSess;
			fObject = aObject;
		}

		/** The object the request names, when it is of that kind. */
		<T> T object(Class<T> aKind) throws Refused
		{
			Object lObj = fSess.fObjects.get(fObject);
			if (!aKind.isInstance(lObj))
				throw new Refused(ERR_NOT_FOUND);
			return aKind.cast(lObj);
		}

		/** A new object of the session, which the association works on next. */
		void open(Object aObj)
		{
			fObject = fNextId.getAndIncrement();
			fSess.fObjects.put(fObject, aObj);
		}

		void end()
		{
			fSess.fObjects.remove(fObject);
			fObject = -1;
		}
	}

	private final ServerSocket fListener;
	private final File fFolder;
	private final String fCommandLine;
	private final DocStore fDocs;
	private final FileArea fFiles;
	private final Map<Integer, Sess> fSessions = new ConcurrentHashMap<>();
	private final List<Conn> fConns = new CopyOnWriteArrayList<>();
	private int fHighMark;

	public ObvServer(int aPort, File aFolder, String aCommandLine) throws IOException
	{
		fListener = new ServerSocket(aPort, 50, InetAddress.getByName("127.0.0.1"));
		fFolder = aFolder;
		fCommandLine = aCommandLine;
		fDocs = new DocStore(aFolder);
		fFiles = new FileArea(aFolder);
	}

	public static void main(String[] aArgs) throws IOException
	{
		ObvServer lServer = new ObvServer(Integer.parseInt(aArgs[0]), new File(aArgs[1]), String.join(" ", aArgs));
		System.out.println("listening on " + lServer.getPort());
		System.out.flush();
		lServer.run();
	}

	public int getPort()
	{
		return fListener.getLocalPort();
	}

	/** Accepts connections on a thread of its own. */
	public void start()
	{
		Thread lThread = new Thread(this::run, "obvstub");
		lThread.setDaemon(true);
		lThread.start();
	}

	public void close() throws IOException
	{
		fListener.close();
		for (Conn lConn : fConns)
			lConn.fSocket.close();
	}

	private void run()
	{
		try
		{
			while (true)
			{
				Conn lConn = new Conn(fListener.accept());
				synchronized (this)
				{
					fConns.add(lConn);
					fHighMark = Math.max(fHighMark, fConns.size());
				}
				Thread lThread = new Thread(() -> serve(lConn), "obvstub-conn");
				lThread.setDaemon(true);
				lThread.start();
			}
		}
		catch (IOException e)
		{
			// the listener was closed
		}
	}

	private static String now()
	{
		return LocalTime.now().format(TIME);
	}

	/** Answers each frame of one connection; its bound session ends with it. */
	private void serve(Conn aConn)
	{
		try (Socket lSocket = aConn.fSocket)
		{
			InputStream lIn = lSocket.getInputStream();
			OutputStream lOut = lSocket.getOutputStream();
			Frame lFrame;
			while ((lFrame = Frame.read(lIn)) != null)
			{
				aConn.fReceived = now();
				answer(aConn, lFrame, lOut);
				aConn.fSent = now();
			}
		}
		catch (IOException e)
		{
			// the connection is gone
		}
		finally
		{
			fConns.remove(aConn);
			if (aConn.fBound != null)
				fSessions.remove(aConn.fBound.fId);
		}
	}

	private void answer(Conn aConn, Frame aIn, OutputStream aOut) throws IOException
	{
		Frame lOut = Frame.reply();
		int lSession = aIn.intAt(16, 4);
		int lObject = aIn.intAt(20, 4);
		int lExcType = 0;
		int lExcCode = 0;
		try
		{
			if (aIn.type() == Frame.TYPE_CONTROL)
			{
				lSession = control(aConn, lObject, lSession);
				lObject = -1;
			}
			else if (aIn.type() != Frame.TYPE_REQUEST)
				throw new Refused(ERR_UNKNOWN_METHOD);
			else
			{
				String lMethod = aIn.method();
				if (lMethod.equals("ORBPOSS"))
					lSession = (aConn.fBound == null) ? -1 : aConn.fBound.fId;
				else if (lMethod.equals("OCIUTSV"))
					lOut.putInt(2).putInt(0).putInt(0);
				else
				{
					Sess lSess = fSessions.get(lSession);
					if (lSess == null)
						throw new Refused(EXC_SYSTEM, SYS_OBJECT_NOT_EXIST);
					aConn.fLast = lSess;
					synchronized (lSess)
					{
						Call lCall = new Call(aIn, lOut, lSess, lObject);
						call(lMethod, lCall);
						lObject = lCall.fObject;
					}
				}
			}
		}
		catch (Refused e)
		{
			lExcType = e.fType;
			lExcCode = e.fCode;
		}
		catch (IOException | RuntimeException e)
		{
			// arguments that don't fit the call, or a file that can't be used
			lExcType = EXC_USER;
			lExcCode = ERR_REFUSED;
		}
		lOut.send(aOut, aIn.intAt(14, 2), lSession, lObject, lExcType, lExcCode);
	}

	/** Session control: answers the session the reply carries. */
	private int control(Conn aConn, int aCommand, int aSession) throws Refused
	{
		Sess lSess;
		switch (aCommand)
		{
		case CTRL_CREATE:
			lSess = new Sess();
			fSessions.put(lSess.fId, lSess);
			aConn.fBound = lSess;
			return lSess.fId;
		case CTRL_START:
			lSess = new Sess();
			fSessions.put(lSess.fId, lSess);
			return lSess.fId;
		case CTRL_END:
			if (fSessions.remove(aSession) == null)
				throw new Refused(ERR_NOT_FOUND);
			return aSession;
		default:
			throw new Refused(ERR_UNKNOWN_METHOD);
		}
	}

	private void call(String aMethod, Call aCall) throws Refused, IOException
	{
		Frame lIn = aCall.fIn;
		Frame lOut = aCall.fOut;
		switch (aMethod)
		{
		case "ORBPOUI":
			aCall.fSess.fUser = lIn.getString();
			break;
		case "ORBPOUL":
			String lLanguage = lIn.getString();
			if (lLanguage.isEmpty())
				throw new Refused(ERR_REFUSED);
			aCall.fSess.fLanguage = lLanguage;
			break;
		case "ORBOPST":
			processes(lIn.getInt(), lIn.getInt(), lOut);
			break;
		case "ORBOPSC":
			clients(lIn.getInt(), lIn.getInt(), lOut);
			break;
		case "OCIUTCM":
			codeTable(lIn.getInt(), lOut);
			break;
		default:
			if (!fDocs.call(aMethod, aCall) && !fFiles.call(aMethod, aCall))
				throw new Refused(ERR_UNKNOWN_METHOD);
		}
	}

	/**
	 * One process, the stand-in itself, then blank records; no more than fit a reply.
	 */
	private void processes(int aAfter, int aCount, Frame aOut)
	{
		for (int i = 1; (i <= aCount) && (aOut.size() + 168 <= MAX_FRAME); i++)
		{
			boolean lSelf = (aAfter + i == 1);
			aOut.putString(lSelf ? "STANDIN" : "", 10);
			int[] lShorts = lSelf
				? new int[] { 1, 0, fHighMark, 0, 0, 0, fConns.size(), fSessions.size() }
				: new int[8];
			for (int lValue : lShorts)
				aOut.putShort(lValue);
			aOut.putString(lSelf ? fCommandLine : "", 120);
		}
	}

	/**
	 * One record per open connection after the first aAfter, then blank records.
	 */
	private void clients(int aAfter, int aCount, Frame aOut)
	{
		int lPid = (int)ProcessHandle.current().pid();
		for (int i = 1; (i <= aCount) && (aOut.size() + 160 <= MAX_FRAME); i++)
		{
			int lIdx = aAfter + i;
			Conn lConn = (lIdx <= fConns.size()) ? fConns.get(lIdx - 1) : null;
			if (lConn == null)
			{
				aOut.putShort(0).putShort(0).putInt(0);
				for (int lWidth : new int[] { 64, 16, 8, 8, 8 })
					aOut.putString("", lWidth);
			}
			else
			{
				aOut.putShort(lIdx).putShort(1).putInt(lPid);
				aOut.putString(lConn.fSocket.getInetAddress().getHostAddress(), 64);
				aOut.putString((lConn.fLast == null) ? "" : lConn.fLast.fUser, 16);
				aOut.putString(lConn.fConnected, 8);
				aOut.putString(lConn.fSent, 8);
				aOut.putString(lConn.fReceived, 8);
			}
		}
	}

	/**
	 * Code table N from FOLDER/codes/N.txt: the entry count, then each KEY=VALUE and a zero.
	 */
	private void codeTable(int aTable, Frame aOut) throws Refused, IOException
	{
		Path lFile = fFolder.toPath().resolve("codes").resolve(aTable + ".txt");
		if (!Files.isRegularFile(lFile))
			throw new Refused(ERR_NOT_FOUND);
		ByteArrayOutputStream lText = new ByteArrayOutputStream();
		int lEntries = 0;
		for (String lLine : Files.readAllLines(lFile, StandardCharsets.ISO_8859_1))
			if (!lLine.startsWith("#") && (lLine.indexOf('=') > 0))
			{
				lText.writeBytes(lLine.getBytes(StandardCharsets.ISO_8859_1));
				lText.write(0);
				lEntries++;
			}
		aOut.putInt(lEntries).putInt(lText.size()).putBytes(lText.toByteArray());
	}
}
