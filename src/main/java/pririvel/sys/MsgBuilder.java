/*
 * Builds and parses binary request and reply messages in one caller-supplied byte buffer and
 * exchanges them over a socket. resetMsg writes the 12-byte header, setupMethod or sendControl add
 * the call prefix, and put_* methods append arguments. invoke then patches the body length into
 * the header and sends the buffer. Unless the call is one-way, getAnswer reads the reply into the
 * same buffer and checkCompletion checks its prefix. bytecount is the shared cursor and maxlength
 * its limit, and gets work only once status is OBV_MSG_RECEIVED.
 */
package pririvel.sys;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

class MsgBuilder
{

	static final int SIZEOF_CORBA_SHRT = 2;
	static final int SIZEOF_CORBA_LONG = 4;



        static final int METHOD_ID_LEN = 7;
        

	static final int CORBA_NO_EXCEPTION = 0;
	static final int CORBA_SYSTEM_EXCEPTION = 1;
	static final int CORBA_USER_EXCEPTION = 2;


	static final int CORBA_SYS_EXCEPTION_UNKNOWN = 0;
	static final int CORBA_SYS_EXCEPTION_BAD_PARAM = 1;
	static final int CORBA_SYS_EXCEPTION_NO_MEMORY = 2;
	static final int CORBA_SYS_EXCEPTION_IMP_LIMIT = 3;
	static final int CORBA_SYS_EXCEPTION_COMM_FAILURE = 4;
	static final int CORBA_SYS_EXCEPTION_INV_OBJREF = 5;
	static final int CORBA_SYS_EXCEPTION_OBJECT_NOT_EXIST = 6;
	static final int CORBA_SYS_EXCEPTION_NO_PERMISSION = 7;
	static final int CORBA_SYS_EXCEPTION_INTERNAL = 8;
	static final int CORBA_SYS_EXCEPTION_MARSHAL = 9;
	static final int CORBA_SYS_EXCEPTION_INITIALIZE = 10;
	static final int CORBA_SYS_EXCEPTION_NO_IMPLEMENT = 11;
	static final int CORBA_SYS_EXCEPTION_BAD_TYPECODE = 12;
	static final int CORBA_SYS_EXCEPTION_BAD_OPERATION = 13;
	static final int CORBA_SYS_EXCEPTION_NO_RESOURCES = 14;
	static final int CORBA_SYS_EXCEPTION_NO_RESPONSE = 15;
	static final int CORBA_SYS_EXCEPTION_PERSIST_STORE = 16;
	static final int CORBA_SYS_EXCEPTION_BAD_INV_ORDER = 17;
	static final int CORBA_SYS_EXCEPTION_TRANSIENT = 18;
	static final int CORBA_SYS_EXCEPTION_FREE_MEM = 19;
	static final int CORBA_SYS_EXCEPTION_INV_IDENT = 20;
	static final int CORBA_SYS_EXCEPTION_INV_FLAG = 21;
	static final int CORBA_SYS_EXCEPTION_INTF_REPOS = 22;
	static final int CORBA_SYS_EXCEPTION_BAD_CONTEXT = 23;
	static final int CORBA_SYS_EXCEPTION_OBJ_ADAPTER = 24;
	static final int CORBA_SYS_EXCEPTION_DATA_CONVERSION = 25;






	/**
	 * Header layout: 4 magic bytes at 0, version at 4, release at 5, byte order at 6, message type
	 * at 7 and a 4-byte body length at 8; the body starts at offset 12.
	 */
	static final int OBV_HDR_MAGIC_POS = 0;
	static final int OBV_HDR_MAGIC_LEN = 4;
	static final int OBV_HDR_VERS_POS = 4;
	static final int OBV_HDR_REL_POS = 5;
	static final int OBV_HDR_ORDER_POS = 6;
	static final int OBV_HDR_TYPE_POS = 7;
	static final int OBV_HDR_LEN_POS = 8;
	static final int OBV_HDR_LENGTH = 12;


	static final int OBV_ORDER_BIG_ENDIAN = 0;
	static final int OBV_ORDER_LITTLE_ENDIAN = 1;


	static final byte OBV_MTYPE_REQUEST			= 0;
	static final byte OBV_MTYPE_REPLY			= 1;
	static final byte OBV_MTYPE_CANCEL_REQUEST	= 2;
	static final byte OBV_MTYPE_LOCATE_REQUEST	= 3;
	static final byte OBV_MTYPE_LOCATE_REPLY	= 4;
	static final byte OBV_MTYPE_CLOSE_CONNECTION = 5;
	static final byte OBV_MTYPE_MESSAGE_ERROR	= 6;
	static final byte OBV_MTYPE_TYPES			= 7;
	static final byte OBV_MTYPE_SESS_CONTROL	= 8;


	static final int OBV_MSG_IS_EMPTY = 0;
	static final int OBV_MSG_NAME_SET = 1;
	static final int OBV_MSG_SENT_WAIT = 2;
	static final int OBV_MSG_RECEIVED = 3;
	static final int OBV_MSG_IN_ERROR = 4;


 	static final byte[] OBV_MSG_MAGIC =
		{ (byte)'O', (byte)'B', (byte)'V', (byte)'C' };

	static final byte OBV_MSG_VERS = 0x01;
	static final byte OBV_MSG_REL = 0x01;

	static final int ONE_WAY_OPTION = 0x0101;



	/**
	 * 30000*60 = 1,800,000 ms, i.e. a 30-minute reply timeout.
	 */
	static final int REPLY_TIME_OUT = 30000*60;



	protected byte[] buffer;


	/**
	 * maxlength is buffer.length while writing, and 12 plus the body length while reading a reply.
	 */
	protected int bytecount;
	protected int maxlength;


	protected int invokeId = 0;
	protected int sessionid = -1;
	protected int objectid = -1;
	protected int status = OBV_MSG_IS_EMPTY;

	public boolean invorder;
	public int except_type;
	public int except_code;


	public MsgBuilder(byte[] aBuff) {
		buffer = aBuff;
	}


	/**
	 * Returns the body length, or -1 if magic, version or release differ. The cursor is set to
	 * offset 8 with limit 12 so that get_int reads only the length field; status must already be
	 * OBV_MSG_RECEIVED or checkData rejects that read.
	 */
	protected int checkHeader() {
		int msgcount;
		for (int i = 0; i < OBV_HDR_MAGIC_LEN; i++)
			if (buffer[i] != OBV_MSG_MAGIC[i])
				return -1;
		if (buffer[OBV_HDR_VERS_POS] != OBV_MSG_VERS
				|| buffer[OBV_HDR_REL_POS] != OBV_MSG_REL)
			return -1;
		invorder = buffer[OBV_HDR_ORDER_POS] != OBV_ORDER_LITTLE_ENDIAN;
		bytecount = OBV_HDR_TYPE_POS+1;
		maxlength = OBV_HDR_LENGTH;
		msgcount = get_int(SIZEOF_CORBA_LONG);
		return msgcount;
	}


	/**
	 * The length field stays zero until invoke fills it; the cursor starts at 12, the first body
	 * byte.
	 */
	protected void resetMsg(byte aMType) {
		java.util.Arrays.fill(this.buffer, (byte)0);
		status = OBV_MSG_IS_EMPTY;
		for (int i = 0; i < OBV_HDR_MAGIC_LEN; i++)
			buffer[i] = OBV_MSG_MAGIC[i];
		buffer[OBV_HDR_VERS_POS] = OBV_MSG_VERS;
		buffer[OBV_HDR_REL_POS] = OBV_MSG_REL;
		buffer[OBV_HDR_ORDER_POS] = OBV_ORDER_LITTLE_ENDIAN;
		buffer[OBV_HDR_TYPE_POS] = aMType;
		bytecount = OBV_HDR_LEN_POS+SIZEOF_CORBA_LONG;
		maxlength = buffer.length;
	}


	protected boolean setSysException(int code) {
		except_type = CORBA_SYSTEM_EXCEPTION;
		except_code = code;
		return false;
	}


	/**
	 * Fails with MARSHAL if dlen bytes would pass maxlength (bytecount 30, dlen 4, maxlength 32
	 * fails), and with INTERNAL unless a reply has been received.
	 */
	private boolean checkData(int dlen) {
		if (bytecount+dlen > maxlength)
			return setSysException(CORBA_SYS_EXCEPTION_MARSHAL);
		if (status != OBV_MSG_RECEIVED)
			return setSysException(CORBA_SYS_EXCEPTION_INTERNAL);
		return true;
	}


	/**
	 * The prefix starts at offset 12: a short, the invocation id, the session id, the object id, a
	 * short, the exception type and the exception code. The ids are read little-endian, and the
	 * exception fields follow the reply's byte order. The first reply sets sessionid, and later
	 * replies must repeat it.
	 */
	private boolean checkCompletion() {
		int auxi;
		
		
		auxi = get_int_normal(SIZEOF_CORBA_SHRT);
		auxi = get_int_normal(SIZEOF_CORBA_SHRT);
		if (auxi != invokeId)
			return setSysException(CORBA_SYS_EXCEPTION_INTERNAL);
		
		
		auxi = get_int_normal(SIZEOF_CORBA_LONG);
		if (sessionid < 0)
			sessionid = auxi;
		
		else
			if (auxi != sessionid)
				return setSysException(CORBA_SYS_EXCEPTION_INTERNAL);
		
		
		objectid = get_int_normal(SIZEOF_CORBA_LONG);
		
		
		auxi = get_int(SIZEOF_CORBA_SHRT);
		except_type = get_int(SIZEOF_CORBA_SHRT);
		except_code = get_int(SIZEOF_CORBA_LONG);
		if (except_type == CORBA_NO_EXCEPTION) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * End of stream, or a body longer than buffer.length-12, closes the stream and throws, and
	 * invoke turns that into COMM_FAILURE. A bad header or a zero length returns false without
	 * setting an exception code.
	 */
	private boolean getAnswer(Socket aSocket) throws Exception {

		int got, pos = 0;

		aSocket.setSoTimeout(REPLY_TIME_OUT);

		InputStream instrm = aSocket.getInputStream();

		while (pos < OBV_HDR_LENGTH) {
			if ((got = instrm.read(buffer,pos,OBV_HDR_LENGTH-pos)) < 0) {
				instrm.close();
				throw new Exception("");
			}
			pos += got;
		}

		status = OBV_MSG_RECEIVED;
		got = checkHeader();
		if (got <= 0)
			return false;
		if (got > buffer.length - OBV_HDR_LENGTH) {
			instrm.close();
			throw new Exception("");
		}
		// After checkHeader maxlength is 12, so here it becomes 12 plus the body length, which
		// bounds later gets to the received bytes.
		maxlength += got;

		int lOffset = OBV_HDR_LENGTH;
		while (got > 0) {
			if ((pos = instrm.read(buffer,lOffset,got)) < 0) {
				instrm.close();
				throw new Exception("");
			}
			got -= pos;
			lOffset += pos;
		}

		return checkCompletion();
	}



	/**
	 * aGrand must be a power of two: with 4 the mask is 3, so bytecount 13 becomes (13+3)&~3 = 16;
	 * 1 or 0 leaves the cursor unchanged.
	 */
	public void align(int aGrand) {
		if (--aGrand > 0)
			bytecount = (bytecount+aGrand)&(~aGrand);
	}


	public void skip_bytes(int aCount) {
		bytecount += aCount;
	}



	public boolean get_ByteArray(byte[] aArray, int aPos, int aLen) {
		if (!checkData(aLen))
			return false;
		System.arraycopy(buffer,bytecount,aArray,aPos,aLen);
		bytecount += aLen;
		return true;
	}


	boolean get_Stream(OutputStream aStream, int aLen)
	throws java.io.IOException {

		if (!checkData(aLen))
			return false;
		aStream.write(buffer,bytecount,aLen);
		bytecount += aLen;
		return true;

	}



	/**
	 * Writes ignore status. On overflow the cursor is pinned to maxlength, so every later put
	 * fails too.
	 */
	boolean put_ByteArray(byte[] aArray, int aPos, int aLen) {
		if (aLen+bytecount > maxlength) {
			bytecount = maxlength;
			return false;
		}
		System.arraycopy(aArray,aPos,buffer,bytecount,aLen);
		bytecount += aLen;
		return true;
	}


	boolean put_Stream(InputStream aStream, int aLen)
	throws java.io.IOException {
		if (aLen+bytecount > maxlength) {
			bytecount = maxlength;
			return false;
		}
		if (aStream.readNBytes(buffer,bytecount,aLen) < aLen)
			return false;
		bytecount += aLen;
		return true;
	}



	String get_string(int slen, Charset useCharSet) {
		if (!checkData(slen))
			return "";
		if (useCharSet == null)
			return new String(buffer, bytecount, slen);
		return new String(buffer, bytecount, slen, useCharSet);
	}


	/**
	 * Writes exactly totlen bytes with no alignment: at most totlen-1 bytes of text, then zeros.
	 * With totlen 8, "ORBOPST" becomes 7 bytes plus one zero, and a 10-byte string is cut to 7
	 * bytes plus one zero.
	 */
	boolean put_string(String src, int totlen, Charset useCharSet) {
		
		
		byte[] data;
		try {
			if (useCharSet == null) {
				data = src.getBytes();
			} else {
				data = src.getBytes(useCharSet);
			}
		} catch (Exception e) {
			
			
			return false;
		}

		if (totlen+bytecount > maxlength) {
			bytecount = maxlength;
			return false;
		}
		int slen;
		if (data.length >= totlen)
			slen = totlen-1;
		else
			slen = data.length;
		int i;
		for (i = 0; i < slen; i++)
			buffer[bytecount++] = data[i];
		while (i++ < totlen)
			buffer[bytecount++] = 0;
		return true;
	}



	/**
	 * Reads little-endian whatever the reply's order. Taking the low 7 bits and adding 0x80 for
	 * negative bytes treats each byte as unsigned, so bytes 0x34, 0x12 give 0x1234.
	 */
	int get_int_normal( int vlen)
	{
	  int value = 0;
	  int i;
	  
	  align(vlen);
	  for (i = 0; i < vlen; i++) {
	    byte lByte = get_byte();
	    value |= (lByte&0x7F) << (i<<3);
	    if (lByte < 0) {
	      value |= 0x80 << (i<<3);
	    }
	  }
	  return value;
	}
	
	
	
	/**
	 * When invorder is set, each new byte is shifted in below the earlier ones, so bytes 0x12,
	 * 0x34 give 0x1234.
	 */
	int get_int( int vlen)
	{
		int value = 0;
		int i;
		byte lByte;
		
		align(vlen);
		for (i = 0; i < vlen; i++) {
			if (!invorder) {
				lByte = get_byte();
				value |= (lByte&0x7F) << (i<<3);
				if (lByte < 0) {
					value |= 0x80 << (i<<3);
				}
			}
			else {
				lByte = get_byte();
				value = (value << 8) | (lByte&0x7F);
				if (lByte < 0) {
					value |= 0x80;
				}
			}
		}
		return value;
	}

	
	/**
	 * Always writes the low byte first, matching the little-endian flag set by resetMsg. A partial
	 * write returns false and leaves the bytes already written.
	 */
	public boolean put_int(int value, int vlen) {
		this.align(vlen);
		int i;
		for (i = 0; i < vlen; i++) {
			if (!this.put_byte((byte) (value&0xFF)))
				break;
			value = value >> 8;
		}
		if (i == vlen)
			return true;
		else
			return false;
	}


	public byte get_byte() {
		if (!checkData(1))
			return 0;
		return buffer[bytecount++];
	}

	public boolean put_byte(byte value) {
		if (bytecount+1 > maxlength)
			return false;
		this.buffer[bytecount++] = value;
		return true;
	}

	
	/**
	 * Body prefix: a 2-byte options field (0 here, set later by setOptions), the invocation id,
	 * the session id and the object id, then the name in an 8-byte field, ending at offset 32.
	 */
	public boolean setupMethod(int aAssocId, int aObjId, String method_name) {
		this.resetMsg(OBV_MTYPE_REQUEST);
		invokeId = aAssocId;
		objectid = aObjId;
		put_int(0,SIZEOF_CORBA_SHRT);
		put_int(invokeId,SIZEOF_CORBA_SHRT);
		put_int(sessionid,SIZEOF_CORBA_LONG);
		put_int(objectid,SIZEOF_CORBA_LONG);

		return this.put_string(method_name,METHOD_ID_LEN+1,null);
	}


	public void setOptions(int options) {
		int svcount = bytecount;
		bytecount = OBV_HDR_LENGTH;
		this.put_int(options,SIZEOF_CORBA_SHRT);
		bytecount = svcount;
	}


	/**
	 * Payload is three longs (zero, session id, command) followed by a blank 8-byte name, and the
	 * call waits for a reply.
	 */
	public boolean sendControl(Socket aSocket, int aCommand, int aSessId) {
		resetMsg(OBV_MTYPE_SESS_CONTROL);

		put_int(0,SIZEOF_CORBA_LONG);
		put_int(aSessId,SIZEOF_CORBA_LONG);
		put_int(aCommand,SIZEOF_CORBA_LONG);
		put_string("        ",METHOD_ID_LEN+1,null);
		try {
			if (!this.invoke(aSocket,false))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * The body length is the cursor minus 12; after setupMethod alone that is 32-12 = 20. The send
	 * and the reply read happen while holding the socket's lock, so exchanges on one socket do not
	 * interleave. Any exception sets COMM_FAILURE and closes the socket.
	 */
	public boolean invoke(Socket aSocket, boolean aOneWay) throws Exception {

		int svcount = bytecount;

		if (aOneWay)
			setOptions(ONE_WAY_OPTION);

		bytecount = OBV_HDR_LEN_POS;
		put_int(svcount-OBV_HDR_LENGTH,SIZEOF_CORBA_LONG);
		bytecount = svcount;
		
		try {
			synchronized(aSocket) {
				boolean result = true;
				OutputStream outstrm = aSocket.getOutputStream();
				outstrm.write(this.buffer,0,bytecount);
				this.status = OBV_MSG_SENT_WAIT;
				outstrm.flush();
				if (!aOneWay)
					result = getAnswer(aSocket);
				return result;
			}
		} catch (Exception e) {
			setSysException(CORBA_SYS_EXCEPTION_COMM_FAILURE);
			aSocket.close();
			return false;
		}
	}
	

	public int getSessionId() {
		return sessionid;
	}

	public int getObjectId() {
		return objectid;
	}

}
