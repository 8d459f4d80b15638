package pririvel.sys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * The Assoc performs the actual calls to the server. There are
 * putable and getable functions for most of the types which can
 * be found in the functions stub files. Strings, Byte arrays and
 * streams are also possible.
 */
public class Association
{
    /**
     * Size of the reply and request buffer for every call on this association.
     */
    static final int MAX_COMM_BUFF_LEN = 16384;	// common buffer

    static final int MIN_SHORT_VALUE = -32768;
    static final int MAX_SHORT_VALUE = 32767;
    static final int MIN_USHORT_VALUE = 0;
    static final int MAX_USHORT_VALUE = 65535;
    /**
     * Added to or taken from a 16-bit value to move between signed and unsigned forms; 65535 -
     * 65536 gives -1.
     */
    static final int SHORT_ADJUST = MAX_USHORT_VALUE + 1;

    final static int SIZEOF_CORBA_SHRT = 2;
    final static int SIZEOF_CORBA_LONG = 4;
    final static int SIZEOF_CORBA_DBL = 8;

    final static int ASSOC_STS_IDLE = 0;
    final static int ASSOC_STS_ERROR = -1;
    final static int ASSOC_STS_RUN = 1;

    final static int OBJECT_ID_NO_ID = -1;
    final static int NO_SESSION_ID = -1;

    final static String ENOCONNECT = "No connection supplied";
    final static String ESOCKINUSE = "Socket already in use";
    final static String ENOSOCKVAL = "No socket value for association";
    final static String ETOOMANYASSOC = "Too many associations";

    /**
     * Shared by all associations; an empty name falls back to the platform charset, an unknown
     * name makes setupMethod fail.
     */
    public static String mDefaultCharset = "ISO-8859-1";

    // Session
    private Session fSession;

    protected int assoc_id;
    protected int object_id = OBJECT_ID_NO_ID;
    protected int session_id = NO_SESSION_ID;
    protected byte[] buffer;
    protected MsgBuilder msg;
    protected boolean inerror;
    private Charset useCharSet = null;

    public int status;

    protected StringBuffer fLastMethod = new StringBuffer(0);

    /**
     * Set or reset the session
     */
    public void setSession(Session aSession)
    {
        fSession = aSession;
        if(aSession == null)
        {
            session_id = NO_SESSION_ID;
        }
        else
        {
            session_id = aSession.getId();
        }
        if(msg != null)
        {
            msg.sessionid = session_id;
        }
    }

    /**
     * Constructor without session.
     */
    public Association()
    {
        status = ASSOC_STS_IDLE;
        buffer = new byte[MAX_COMM_BUFF_LEN];
        msg = null;
        fSession = null;
    }

    /**
     * Constructor bound to a session.
     */
    public Association(Session aSession)
    {
        this();
        setSession(aSession);
    }

    /**
     * Retrieve the name of the last method send
     * NOTE: This is not nessesarily the last error thrown
     */
    public String GetLastMethod()
    {
        return (fLastMethod.toString());
    }

    /**
     * Retrieve current error type
     */
    public int GetErrorType()
    {
        return((msg != null) ? msg.except_type : 0);
    }

    /**
     * Retrieve current error code
     */
    public int GetErrorCode()
    {
        return((msg != null) ? msg.except_code : 0);
    }

    public Session getSession()
    {
        return (fSession);
    }

    /**
     * Returns false when the named charset cannot be loaded, so no string call runs without a
     * charset.
     */
    private boolean defineCharSet()
    {
        if(mDefaultCharset.isEmpty())
        {
            useCharSet = Charset.defaultCharset();
        }
        else
        {
            try
            {
                useCharSet = Charset.forName(mDefaultCharset);
            }
            catch(Exception e)
            {
                useCharSet = null;
            }
        }
        if(useCharSet != null)
        {
            return(true);
        }
        return(false);
    }

    /**
     * First step in doing a server call is setting up the method.
     */
    public boolean setupMethod(String method_name)
    {
        // The name is recorded before any check, so it shows the last method tried even when setup
        // fails.
        fLastMethod.setLength(0);
        fLastMethod.append(method_name);
        // The message builder and charset are made on the first call, and again while no charset
        // could be loaded; later charset changes do not apply here.
        if((msg == null) || (useCharSet == null))
        {
            msg = new MsgBuilder(buffer);
            msg.sessionid = session_id;
            if(!defineCharSet())
            {
                return(false);
            }
        }
        // A builder in error refuses every further setup, so all later calls on this
        // association fail.
        if(msg.status != MsgBuilder.OBV_MSG_IN_ERROR)
        {
            return(msg.setupMethod(assoc_id, object_id, method_name));
        }
        else
        {
            return(false);
        }
    }

    /**
     * This performs the actual call to the server and then
     * expects a reply. An Exception is thrown when no connection
     * or socket is available.
     */
    public boolean invokeMethod(boolean one_way) throws Exception
    {
        boolean result = false;
        // Throws NullPointerException when no session was set.
        Connection lConnection = fSession.getConnection();
        if(lConnection == null)
        {
            throw new Exception(ENOCONNECT);
        }

        Socket lSock;
        if((lSock = lConnection.useSocket()) == null)
        {
            throw new Exception(ENOSOCKVAL);
        }
        // Once any get or put has failed, inerror stays set and no later call is sent; the socket
        // and the connection are still handed back, also when the call throws.
        try
        {
            if(!inerror && (msg != null))
            {
                result = msg.invoke(lSock, one_way);
                // Keeps the object id from the reply, so later calls go to the object the server
                // returned.
                object_id = msg.getObjectId();
            }
        }
        finally
        {
            lConnection.releaseSocket();
            fSession.releaseConnection(lConnection);
        }

        return (result);
    }

    /**
     * A check to secure correct data transfer of string or stream.
     * Must be used after getString or getStream.
     */
    public boolean checkTransferring()
    {
        if(msg.except_type == MsgBuilder.CORBA_NO_EXCEPTION)
            return (true);
        return (false);
    }

    /**
     * return a stream
     */
    public boolean getStream(OutputStream aStream, int aLen) throws IOException
    {
        if(msg.get_Stream(aStream, aLen))
        {
            return (true);
        }
        inerror = true;
        return (false);
    }

    /**
     * return a byte array
     */
    public boolean getByteArray(byte[] aArray, int aPos, int aLen)
    {
        if(msg.get_ByteArray(aArray, aPos, aLen))
        {
            return (true);
        }
        inerror = true;
        return (false);
    }

    /**
     * put a stream
     */
    public boolean putStream(InputStream aStream, int aLen) throws IOException
    {
        if(msg.put_Stream(aStream, aLen))
        {
            return (true);
        }
        inerror = true;
        return (false);
    }

    /**
     * put a byte array
     */
    public boolean putByteArray(byte[] aArray, int aPos, int aLen)
    {
        if(msg.put_ByteArray(aArray, aPos, aLen))
        {
            return (true);
        }
        inerror = true;
        return (false);
    }

    /**
     * subsequent getable or putable calls handle parameters and parameter lists.
     * get an integer
     */
    public int getInteger()
    {
        // A failed read marks the association in error, which blocks all later calls.
        int value = msg.get_int(SIZEOF_CORBA_LONG);
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        return (value);
    }

    public void putInteger(int value)
    {
        // Once set, inerror is never cleared by a later successful put.
        inerror = inerror ? true : !msg.put_int(value, SIZEOF_CORBA_LONG);
    }

    /**
     * Get a short value
     */
    public int getShort()
    {
        int value = msg.get_int(SIZEOF_CORBA_SHRT);
        // The wire value is unsigned; values over 32767 are mapped back, so 65535 becomes -1.
        if(value > MAX_SHORT_VALUE)
        {
            value -= SHORT_ADJUST;
        }

        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        return(value);
    }

    /**
     * Put a short value
     */
    public void putShort(int value)
    {
        // Values outside the signed 16-bit range set the error without writing anything.
        if((value < MIN_SHORT_VALUE) || (value > MAX_SHORT_VALUE) || !msg.put_int(value, SIZEOF_CORBA_SHRT))
        {
            inerror = true;
        }
    }

    /**
     * Get an unsigned short
     */
    public int getUshort()
    {
        int value = msg.get_int(SIZEOF_CORBA_SHRT);
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        return ((value));
    }

    /**
     * Put an unsigned short
     */
    public void putUshort(int value)
    {
        if((value < MIN_USHORT_VALUE) || (value > MAX_USHORT_VALUE) || !msg.put_int(value, SIZEOF_CORBA_SHRT))
        {
            inerror = true;
        }
    }

    /**
     * Get an unsigned char
     */
    public int getUChar()
    {
        byte value = msg.get_byte();
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return (((value < 0) ? 0x100 + value : value));
    }

    /**
     * Get an octet (byte)
     */
    public byte getOctet()
    {
        byte value = msg.get_byte();
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        return ((value));
    }

    /**
     * Put an octet
     */
    public void putOctet(byte value)
    {
        if(!msg.put_byte(value))
            inerror = true;
    }

    /**
     * Get a boolean value
     */
    public boolean getBoolean()
    {
        byte value = msg.get_byte();
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        if(value != 0)
            return (true);
        return (false);
    }

    /**
     * Put a boolean value
     */
    public void putBoolean(boolean value)
    {
        if(!msg.put_byte((byte) (value ? 1 : 0)))
            inerror = true;
    }

    /**
     * get a float value
     */
    public float getFloat()
    {
        int value = msg.get_int(SIZEOF_CORBA_LONG);
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        return (Float.intBitsToFloat(value));
    }

    /**
     * put a float
     */
    public void putFloat(float value)
    {
        inerror = inerror ? true : !msg.put_int(Float.floatToIntBits(value), SIZEOF_CORBA_LONG);
    }

    /**
     * get a double value
     */
    public double getDouble()
    {
        // Read aligned to 8 as putDouble writes it; the halves are joined without sign extension,
        // and with invorder the first word is the high half.
        msg.align(SIZEOF_CORBA_DBL);
        long l = msg.get_int(SIZEOF_CORBA_LONG) & 0xFFFFFFFFL;
        long i = msg.get_int(SIZEOF_CORBA_LONG) & 0xFFFFFFFFL;
        if(msg.except_type != MsgBuilder.CORBA_NO_EXCEPTION)
            inerror = true;
        if(msg.invorder)
        {
            l = (l << SIZEOF_CORBA_LONG * 8) | i;
        }
        else
        {
            l = l | (i << (SIZEOF_CORBA_LONG * 8));
        }
        return (Double.longBitsToDouble(l));
    }

    /**
     * put a double
     */
    public void putDouble(double value)
    {
        // Doubles are aligned to 8 bytes before the two 4-byte halves are written.
        msg.align(SIZEOF_CORBA_DBL);
        long l = Double.doubleToLongBits(value);
        // The low 32 bits go first and the high 32 bits second.
        msg.put_int((int) l, SIZEOF_CORBA_LONG);
        inerror = inerror ? true : !msg.put_int((int) (l >> (SIZEOF_CORBA_LONG * 8)), SIZEOF_CORBA_LONG);
    }

    /**
     * get a string
     */
    public String getString(int maxlen)
    {
        int slen;
        String value;

        slen = msg.get_int(SIZEOF_CORBA_LONG);
        if(msg.except_type == MsgBuilder.CORBA_NO_EXCEPTION)
        {
            // The length on the wire counts a trailing terminator, so at most slen - 1 characters
            // are kept. A length of 6 gives up to 5.
            if((slen - 1 < maxlen))
                maxlen = slen - 1;
            if(useCharSet == null)
            {
                msg.except_type = MsgBuilder.CORBA_SYSTEM_EXCEPTION;
                msg.except_code = MsgBuilder.CORBA_SYS_EXCEPTION_DATA_CONVERSION;
                // Skips the string bytes even when it cannot decode them, so later reads stay in
                // step.
                msg.skip_bytes(slen);
                value = "";
            }
            else
            {
                value = msg.get_string(maxlen, useCharSet);
                msg.skip_bytes(slen);
            }
        }
        else
        {
            value = "";
            inerror = true;
        }
        return (value);
    }

    /**
     * put a string
     */
    public void putString(String src, int maxlen)
    {
        int totlen;
        totlen = src.length();
        if(totlen > maxlen)
        {
            totlen = maxlen;
        }
        // One is added for the terminator, so "abc" is sent with length 4; strings longer than
        // maxlen are cut.
        totlen++;
        msg.put_int(totlen, SIZEOF_CORBA_LONG);	// same as CORBA Long !
        if(!msg.put_string(src, totlen, useCharSet))
            inerror = true;
    }

    public int getObjectId()
    {
        return (object_id);
    }

    public boolean hasObject()
    {
        return(object_id != OBJECT_ID_NO_ID);
    }

    public void setObjectId(int aObjId)
    {
        object_id = aObjId;
    }
}
