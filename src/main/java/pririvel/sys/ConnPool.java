package pririvel.sys;

import java.util.ArrayList;

/**
 * A ConnPool contains a pool of Connection instances and a few
 * methods to handle them.
 */
public class ConnPool
{
    String serverName;
    int serverPort;
    private final int maxConnection;
    private int connCount = 0;
    private ArrayList connIdleList = new ArrayList(); // of type Connection

    /**
     * Constructor
     */
    public ConnPool(String srvName, int Port, int aMaxConn)
    {
        serverName = srvName;
        serverPort = Port;
        maxConnection = aMaxConn;
    }

    /**
     * getConnection from the pool, creating one when needed or waiting for a released one
     */
    public Connection getConnection()
    {
        Connection lConn;

        // Idle connections are reused before any new ones are made.
        if((lConn = getIdleConnection()) != null)
        {
            // Retrieve connection from idle queue
            return(lConn);
        }

        // Try to create new connection
        boolean lCreateConn;
        synchronized(this)
        {
            // The slot is reserved under the lock before connecting, so concurrent callers cannot
            // go past maxConnection.
            if((lCreateConn = (connCount < maxConnection)))
            {
                connCount++;
            }
        }

        if(lCreateConn)
        {
            if((lConn = createConnection()) == null)
            {
                synchronized(this)
                {
                    // Gives the reserved slot back when the connection could not be made, and
                    // wakes a waiting caller to try it; the caller then gets null.
                    connCount--;
                    notify();
                }
            }
            return(lConn);
        }
        else
        {
            try
            {
                // Blocks until a connection is idle or a slot is free, then tries again; an
                // interrupt ends the wait, keeps the thread interrupted and returns null.
                synchronized(this)
                {
                    while((connIdleList.size() == 0) && (connCount >= maxConnection))
                    {
                        wait();
                    }
                }
                return(getConnection());
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }

        }
        return(null);
    }

    /**
     * release a connection back to the pool
     */
    public void releaseConnection(Connection Conn, boolean canDestroy)
    {
        // A waiting caller is woken once the connection is idle or its slot is free.
        if(Conn != null)
        {
            // Connections that are not kept are closed and their slot freed.
            if(canDestroy || !Conn.isConnected())
            {
                destroyConnection(Conn);
            }
            else
            {
                synchronized(this)
                {
                    connIdleList.add(Conn);
                    notify();
                }
            }
        }
    }

    /**
     * create a new connection in the pool
     */
    private Connection createConnection()
    {
        Connection connection = new Connection();
        if(connection.connect(serverName, serverPort))
        {
            try
            {
                // A new connection is kept only when the server reports no session bound to it.
                if(connection.getSessionId() == Connection.SESS_ID_NO_SESS)
                {
                    return(connection);
                }
            }
            catch(Exception e)
            {
                // treated as a failed connection
            }
        }
        connection.cleanup();
        return(null);
    }

    private boolean activeServer(Connection aConn)
    {
        try
        {
            if(aConn.getSessionId() == Connection.SESS_ID_NO_SESS)
            {
                return(true);
            }
            else
            {
                return(false);
            }
        }
        catch(Exception e)
        {
            return(false);
        }
    }

    // Retrieve an idle connection from the queue
    private Connection getIdleConnection()
    {
        Connection lConn = null;

        // Loops until it finds a connection the server still answers on, or the idle list is
        // empty.
        while(true)
        {
            synchronized(this)
            {
                lConn = null;
                while(connIdleList.size() > 0)
                {
                    if(((lConn = (Connection) connIdleList.remove(0)) != null))
                    {
                        if(lConn.isConnected())
                        {
                            break;
                        }
                        // A closed connection taken from the list is dropped and its slot freed.
                        destroyConnection(lConn);
                    }
                    lConn = null;
                }
            }

            // The server check is done outside the lock, since it makes a round trip.
            if(lConn == null || activeServer(lConn))
            {
                return(lConn);
            }
            // Destroy connection if server is not active
            destroyConnection(lConn);
        }
    }

    private void destroyConnection(Connection aConn)
    {
        aConn.cleanup();

        synchronized(this)
        {
            connCount--;
            notify();
        }
    }

    /**
     * get the conncount variable.
     * could be used to take action when the number of
     * connections gets too high
     */
    public int getConnCount()
    {
        // Read without the lock, so the value may already be out of date.
        return(connCount);
    }

    /**
     * get a count of the number of idle connections
     */
    public int getIddleListCount()
    {
        return(connIdleList.size());
    }
}
