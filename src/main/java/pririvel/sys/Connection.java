package pririvel.sys;

import java.net.InetAddress;
import java.net.Socket;

/**
 * A Connection to an instance of the server.
 * Creates a Socket connection to a specified address, port.
 */
public class Connection
{
    //########### Status Codes
    private static final int CONN_STS_NONE = 0;
    private static final int CONN_STS_IDLE = 1;
    private static final int CONN_STS_NETW = 2;
    //########### End Status Codes

    //########### Session Codes
    /**
     * Creates a new session; the assigned session id is returned by the connection.
     */
    public static final int SESS_CTRL_CREATE_SESS = 0; // create session
    /**
     * Checks the existence of an existing SessionId.
     */
    public static final int SESS_CTRL_VERIFY_SESSION = 1; // verify session
    /**
     * assume an existing session
     */
    public static final int SESS_CTRL_ASSUME_SESSION = 2; // assume session
    /**
     * detach from a session
     */
    public static final int SESS_CTRL_DETACH_SESSION = 3;// Detach
    /**
     * Stops the session and frees resources.
     */
    public static final int SESS_CTRL_DESTROY_SESSION = 4;// Destroy
    /**
     * start session (for logging)
     */
    public static final int SESS_CTRL_START_SESSION = 8;
    /**
     * end session (for logging)
     */
    public static final int SESS_CTRL_END_SESSION = 12;

    /**
     * invalid session id
     */
    public static final int SESS_ID_NO_SESS = -1;
    //########### End Session Codes

    private StringBuffer fAddr;
    private int fPort;
    private Socket fSocket;
    private int fStatus;

    /**
     * Constructor
     * @see #connect
     */
    public Connection()
    {
        fAddr = new StringBuffer();
        fPort = -1;
        fSocket = null;
        fStatus = CONN_STS_NONE;
    }

    /**
     * Returns the server address used (or tried to use)
     */
    public String getAddr()
    {
        return (fAddr.toString());
    }

    /**
     * Returns the port number on the server used (or tried to use)
     */
    public int getPort()
    {
        return (fPort);
    }

    /**
     * Returns true if the connection is being used by an application
     */
    public boolean inUse()
    {
        if(fStatus == CONN_STS_NETW)
            return (true);
        return (false);
    }

    /**
     * Announces if the connection is up and connected to the server
     */
    public boolean isConnected()
    {
        if(fSocket != null)
            return (true);
        return (false);
    }

    /**
     * This call releases a connection, Any cleanup code should be called before this statement.
     */
    public void releaseSocket()
    {
        synchronized (this)
        {
            if(fStatus == CONN_STS_NETW)
            {
                fStatus = CONN_STS_IDLE;
            }
        }
    }

    /**
     * This call returns the connected Socket, or a null value if it is in use or it is not initialised. Sockets are the transport layer
     * for the whole application.
     */
    public Socket useSocket()
    {
        // Marks the connection busy under its own lock; a second caller gets null until
        // releaseSocket.
        synchronized (this)
        {
            // A connection that is busy or never connected gives no socket.
            if(fStatus != CONN_STS_IDLE)
                return (null);
            if(fSocket != null)
            {
                fStatus = CONN_STS_NETW;
            }
        }
        return (fSocket);
    }

// Internal stuff

    /**
     * This call resets all properties of the connection. This statement should be called before any attempt of reconnecting to a
     * server. The socket is closed and the properties are reset.
     */
    public void cleanup()
    {
        fAddr.setLength(0);
        fPort = -1;
        try
        {
            if(fSocket != null)
            {
                fSocket.close();
            }
        }
        catch(Exception e)
        {
            // ignore close failures
        }
        fSocket = null;
        fStatus = CONN_STS_NONE;
    }

    /**
     * This statement performs all the necessary steps to secure the socket to the server. The address and port of the server must be
     * supplied to create a working connection.
     */
    public boolean connect(String aAddr, int aPort)
    {
        // Does nothing and returns false when a socket is already open; call cleanup first to
        // reconnect.
        if(fSocket == null)
        {
            try
            {
                fSocket = new Socket(InetAddress.getByName(aAddr), aPort);
                fStatus = CONN_STS_IDLE;
            }
            catch(Exception e)
            {
                fSocket = null;
            }
            if(fSocket != null)
            {
                fAddr.setLength(0);
                fAddr.append(aAddr);
                fPort = aPort;
                return (true);
            }
        }
        return (false);
    }

    /**
     * Asks the server for the session id of this connection. Throws an exception if the connection is in use
     * or if the call to the server fails.
     */
    public int getSessionId() throws Exception
    {
        // A small buffer, 16384 / 128 = 128 bytes, is enough for this control call.
        byte[] lBuff = new byte[Association.MAX_COMM_BUFF_LEN / 128];
        MsgBuilder mb = new MsgBuilder(lBuff);
        if(useSocket() == null)
        {
            throw new Exception("Connection in use");
        }
        try
        {
            // Runs on the socket claimed above; finally releases it on every path, including an
            // exception.
            if(mb.setupMethod(0, -1, "ORBPOSS") && mb.invoke(fSocket, false))
            {
                return (mb.getSessionId());
            }
        }
        finally
        {
            releaseSocket();
        }
        // Reached only when setup or the call fails.
        throw new Exception("Connectivity error");
    }

    /**
     * Allow to send a control statement to session.
     */
    private int sessionControl(int aCmd, int aSessId)
    {
        int res = SESS_ID_NO_SESS;
        byte[] lBuff = new byte[Association.MAX_COMM_BUFF_LEN / 128];
        MsgBuilder mb = new MsgBuilder(lBuff);
        if(useSocket() != null)
        {
            if(mb.sendControl(fSocket, aCmd, aSessId))
            {
                // Only create and start return a session id; the other commands return 0 on
                // success.
                if((aCmd == SESS_CTRL_CREATE_SESS) || (aCmd == SESS_CTRL_START_SESSION))
                {
                    res = mb.sessionid;
                }
                else
                {
                    res = 0;
                }
            }
            releaseSocket();
        }
        // Returns -1 when the connection is busy or the control call fails.
        return (res);
    }

    /**
     * control session to start
     */
    public int startSession()
    {
        return (sessionControl(SESS_CTRL_START_SESSION, SESS_ID_NO_SESS));
    }

    /**
     * control session to end
     */
    public int endSession(int aSessNo)
    {
        return (sessionControl(SESS_CTRL_END_SESSION, aSessNo));
    }

    /**
     * Returns the existing session id, creating a new session when there is none.
     */
    public int testAndCreateSession()
    {
        byte[] lBuff = new byte[Association.MAX_COMM_BUFF_LEN / 128];
        MsgBuilder mb = new MsgBuilder(lBuff);
        try
        {
            // Uses the socket without claiming it through useSocket; a create request is sent only
            // when the server reports no session.
            if(mb.setupMethod(0, -1, "ORBPOSS")
                    && mb.invoke(fSocket, false)
                    && ((mb.getSessionId() != SESS_ID_NO_SESS) || mb.sendControl(fSocket, SESS_CTRL_CREATE_SESS, SESS_ID_NO_SESS)))
            {
                return (mb.getSessionId());
            }
        }
        catch(Exception e)
        {
            // reported as no session
        }
        return (SESS_ID_NO_SESS);
    }
}
