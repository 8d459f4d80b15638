/*
 * Holds one client session against a server, backed either by a single direct Connection or by a
 * ConnPool. fSessionId is -1 until a server session exists. Direct mode creates it when
 * connecting, and pooled mode creates it in newServerSession, which borrows a pooled connection
 * and returns it. Associations from NewAssociation are kept in fAssoList and detached by
 * FreeAssociation or release under the session's lock. Server version data is fetched on first use
 * through a temporary Association and then cached.
 */
package pririvel.sys;

import java.util.Vector;

import pririvel.oci.ocistb;
import pririvel.util.OInteger;


public class Session {


	static public final int CONNECTED = 0;
	static public final int CONNECTION_ERROR = 1;
	static public final int INVALID_USER_OR_PASSWORD = 2;


	static public final int OBV_VERSION = 2;
	static public final int OBV_RELEASE = 0;

	static public final int MIN_SVR_MOD_LVL = 0;
	static public final int OBV_CLI_MOD_LVL = 0;


	private Vector fAssoList = new Vector();

	private ConnPool fConnPool = null;
	private Connection fConnection = null;
	
	private String fUserId = "";

	private boolean fVersLoaded = false ;
	private int fServerVersion;
	private int fServerRelease;
	private int fServerMdLevel;

	private int fSessionId = -1;

public Session() {
	fConnection = new Connection();
}

	public Session(String aServ,int aPort)
	{
		fConnection = new Connection();
		fConnection.connect(aServ,aPort);
		// If testAndCreateSession returns -1, created() is false and NewAssociation returns null.
		fSessionId = fConnection.testAndCreateSession();

	}




	public Session(Connection aConnection)
	{
		fConnection = aConnection;
	}

	public Session (ConnPool aConnPool)
	{
		fConnPool = aConnPool;
	}


/**
 * setConnection and setConnPool accept a new backing only while this is true.
 */
private boolean emptySession() {

		if (fConnection == null && fConnPool == null
				&& fSessionId == -1)
			return true;
		else
			return false;

}

	/**
	 * isConnected checks only the direct connection, so in pooled mode this returns false and the
	 * version getters return -1. The temporary Association is detached afterwards and never added
	 * to fAssoList.
	 */
	protected boolean getApplicationServerVersion()
{



	if (!this.isConnected())
		return false;
	else {
		try {
			Association lCtx = new Association(this);
			OInteger lVersion = new OInteger(0);
			OInteger lRelease = new OInteger(0);
			OInteger lMdLevel = new OInteger(0);
			boolean res = ocistb.OCIUTSV(lCtx,lVersion,lRelease,lMdLevel);
			lCtx.setSession(null);
			if (res == false)
				return false;
			fServerVersion = lVersion.value;
			fServerRelease = lRelease.value;
			fServerMdLevel = lMdLevel.value;
			fVersLoaded = true;
		} catch (Exception e) {
			return false;
		}
	}
	return true;
}

	public void release()
	{
		synchronized (this) {
			// Walking backwards means removing element i does not shift entries still to be
			// visited.
			int i = fAssoList.size();
			while (i-- > 0) {
				((Association)(fAssoList.elementAt(i))).setSession(null);
				fAssoList.removeElementAt(i);
			}
		}

		if (fConnection != null)
			fConnection.cleanup();
		fConnection = null;
	}


	protected boolean InternalConnect(String aHost, int aPort)
	{
		if (fSessionId != -1)
			return false;
		else
			if (fConnection == null)
				return false;
			else
				if (fConnection.isConnected())
					return false;
				if (!fConnection.connect(aHost,aPort))
					return false;
				fSessionId = fConnection.testAndCreateSession();
				if (fSessionId == -1)
					return false;
				return true;
	}


	public Association NewAssociation()
	{
		Association lResult;


		if ((fConnection == null && fConnPool == null)
				|| fSessionId == -1)
			return null;
		synchronized (this) {
			lResult = new Association(this);
			fAssoList.add(lResult);
		}

		return lResult;
	}


	public void FreeAssociation(Association aAssoc)
{
	synchronized(this) {
		for (int i = 0; i < fAssoList.size(); i++)
			if (fAssoList.elementAt(i) == aAssoc) {
				aAssoc.setSession(null);
				fAssoList.removeElementAt(i);
				break;
			}
	}
}



	public boolean isConnected()
	{
		if (fConnection == null || !fConnection.isConnected())
			return false;

		return true;
	}


	public String GetAddr()
	{
		if (fConnection != null)
			return fConnection.getAddr();
		else
			if (fConnPool != null)
				return fConnPool.serverName;
			else
				return "";
	}

	public int GetPort()
	{
		if (fConnection != null)
			return fConnection.getPort();
		else
			if (fConnPool != null)
				return fConnPool.serverPort;
			else
				return 0;

	}



	public String getUserId()
	{
		return fUserId;
	}


	/**
	 * On the first call this loads the version data, and it returns -1 if loading fails.
	 */
	public int getServerVersion() {
		if (!fVersLoaded && !getApplicationServerVersion())
			return -1;
		return fServerVersion;
	}

	public int getServerRelease() {
		if (!fVersLoaded && !getApplicationServerVersion())
			return -1;
		return fServerRelease;
	}

	public int getServerLevel() {
		if (!fVersLoaded && !getApplicationServerVersion())
			return -1;
		return fServerMdLevel;
	}

	/**
	 * Throws if the version cannot be loaded; otherwise true only for version 2, release 0 and a
	 * level of at least MIN_SVR_MOD_LVL.
	 */
	public boolean validServerVersion() throws Exception
{
	if ((!fVersLoaded) && (getApplicationServerVersion() == false))
		throw new Exception();
	if (fServerVersion == OBV_VERSION && fServerRelease == OBV_RELEASE)
	{
		if (fServerMdLevel >= MIN_SVR_MOD_LVL)
			return true;
		else
			return false;
	} else
		return false;
}





	protected boolean setConnection(Connection aConnection) {
		if (!this.emptySession())
			return false;
		fConnection = aConnection;
		return true;
	}
	
	protected boolean setConnPool(ConnPool aConnPool) {
		if (!this.emptySession())
			return false;
		fConnPool = aConnPool;
		return true;
	}


	public Connection getConnection() {
		if (fConnPool == null)
			return fConnection;
		return fConnPool.getConnection();
	}

	/**
	 * Acts only in pooled mode; in direct mode the single Connection stays with the session.
	 */
	public void releaseConnection(Connection aConn) {
		if (fConnPool != null)
			fConnPool.releaseConnection(aConn,false);
	}

	/**
	 * An exception while asking the connection for its session id counts as not connected.
	 */
	public boolean testConnectivity() {
		if (fConnection == null)
			return false;
		else {
			try {
				if (fConnection.getSessionId() == fSessionId)
					return true;
			} catch (Exception e) { }
		}
		return false;
	}
	
	
	public int getId() {
		return fSessionId;
	}
	
		
	public boolean created()
	{
		if (fSessionId != -1)
			return true;
		else
			return false;
	}

	public void destroyServerSession() {
		// Ends the server session only in pooled mode, then forgets its id, but always drops the
		// pool afterwards.
		if (fConnection == null && fConnPool != null && this.created()) {
			Connection lConn = fConnPool.getConnection();
			if (lConn != null)
				lConn.endSession(fSessionId);
			fConnPool.releaseConnection(lConn,false);
			fSessionId = -1;
		}
		fConnPool = null;
	}

	/**
	 * Runs only in pooled mode with no session yet. The borrowed connection goes back with the
	 * second flag set to true when startSession returned a negative id.
	 */
	public boolean newServerSession() {
		Connection lConn;
		boolean result = false;
		if (fConnection == null && fConnPool != null && !this.created()) {
			lConn = fConnPool.getConnection();
			if (lConn != null) {
				fSessionId = lConn.startSession();
				if (fSessionId >= 0)
					result = true;
				fConnPool.releaseConnection(lConn,!result);
			}
		}
		return result;
	}

};
