/*
 * Binds a document class to a server association and moves a document's contents between client
 * and server. SetDocClass loads the class definition into DocInfo. NewDoc or OpenDoc then open an
 * association, which SaveDoc, Execute and GetScriptMessage use until CloseDoc frees it. Data goes
 * up in BUFFER_SIZE chunks through SetServerData and comes back through GetServerData, while
 * subclasses turn the bytes into fields in WriteServerBuffer and ReadServerBuffer. After most
 * server calls, GetErrorInfo copies the association's last method and error codes into this
 * object.
 */
package pririvel.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import pririvel.sys.Association;
import pririvel.sys.Session;
import pririvel.util.OInteger;

public abstract class custdoc
{

	/***************
	* Constants
	***************/
  	public final static int DOC_OBJ_STATUS_ERROR   = 1;
  	public final static int DOC_OBJ_STATUS_NOCLASS = 2;
  	public final static int DOC_OBJ_STATUS_READY   = 3;
  	public final static int DOC_OBJ_STATUS_ACTIVE  = 4;

  	/**
  	 * Results of SetDocClass: NONE means the definition tree was built.
  	 */
  	public final static int SET_CLASS_ERROR_NONE           = 0;
  	public final static int SET_CLASS_ERROR_ACTIVE         = 1;
  	public final static int SET_CLASS_ERROR_ASSOCIATION    = 2;
  	public final static int SET_CLASS_ERROR_INVALID_CLASS  = 3;
  	public final static int SET_CLASS_ERROR_SERVER_ERROR   = 4;

  	/***************
  	* Local fields
  	***************/
  	private Association fCtx   = null;
  	/**
  	 * Empty while no document is open; set by a successful NewDoc or OpenDoc and cleared by
  	 * CloseDoc.
  	 */
  	private StringBuffer fDocId    = new StringBuffer(0);
  	private StringBuffer fDocClass = new StringBuffer(0);

  	/**
  	 * Filled by GetErrorInfo, so these keep the values from the last server call that reported
  	 * back.
  	 */
  	private int          fErrorType;
  	private int          fErrorCode;
  	private StringBuffer fLastMethod = new StringBuffer(0);

  	/**
  	 * Taken from the class definition in SetDocClass. When set, NewDoc passes fDocId to DOCOBGI
  	 * and ignores the id it was given.
  	 */
  	private boolean      fAutoId = false;
  	private Session      fSession = null;

  	/**
  	 * Charset ReadString uses to decode strings; it starts as the association default.
  	 */
  	protected String fEncoding;

  	/**
  	 * Definition tree of the current class, or null when none is loaded or loading failed.
  	 */
  	public docRecordDef DocInfo = null;

  	/*
  	 * Reads the contents of the server structure
  	 */
  	protected abstract boolean ReadServerBuffer(InputStream aStream);

  	/*
  	 * Generates the server structure
  	 */
  	protected abstract boolean WriteServerBuffer(OutputStream aStream);

  	/*
  	 * Reset the dirty state
  	 */
  	protected abstract void ResetDirty();

  	/*
  	 * Creates the object
  	 */
  	public custdoc(Session aSession)
  	{
    	fSession = aSession;
    	fEncoding = Association.mDefaultCharset;
  	}





  	/*
  	    GetAutoId
  	 */
  	public boolean GetAutoId()
  	{
    	return fAutoId;
  	}

  	/*
  	    GetErrorType
  	 */
  	public int GetErrorType()
  	{
    	return fErrorType;
  	}

  	/*
  	    GetErrorCode
  	 */
  	public int GetErrorCode()
  	{
    	return fErrorCode;
  	}

  	/*
  	    SetDocClass
  	 */
  	public int SetDocClass(String aClass) throws Exception
  	{
    	int lResult = SET_CLASS_ERROR_NONE;  // No error
    	docdef lDocDef;

    	// The class can't be changed while a document is open; CloseDoc must run first.
    	if (GetStatus() == DOC_OBJ_STATUS_ACTIVE)
      		lResult = SET_CLASS_ERROR_ACTIVE;  // Can't change class while active
    	else
    	{
      		lDocDef = new docdef(fSession);
      		// The name is stored even if loading fails, so GetStatus then reports ERROR rather
      		// than NOCLASS, because DocInfo stays null.
      		fDocClass.setLength(0);
      		fDocClass.append(aClass);
      		DocInfo = null;

      		// An Open result not listed here leaves lResult at NONE while DocInfo stays null.
      		switch (lDocDef.Open(aClass))
      		{
        	case docdef.OPEN_ERROR_NONE:
          			fAutoId = lDocDef.AutoId;
          			DocInfo = treeDef.makeTree("", lDocDef);
          			if (DocInfo == null)
              			lResult = SET_CLASS_ERROR_SERVER_ERROR;  // Can't load the definition
          			break;
        	case docdef.OPEN_ERROR_ASSOCIATION:
          			lResult = SET_CLASS_ERROR_ASSOCIATION;  // Can't assign context
          			break;
        	case docdef.OPEN_ERROR_INVALID_CLASS:
          			lResult = SET_CLASS_ERROR_INVALID_CLASS;  // Invalid class name
          			break;
        	case docdef.OPEN_ERROR_SERVER_ERROR:
          			lResult = SET_CLASS_ERROR_SERVER_ERROR;  // Server can't process request
          			break;
      		}
      		// The definition handle is closed on every path; only the built tree and the AutoId
      		// flag are kept.
      		lDocDef.Close();
    	}
    	return lResult;
  	}

  	/*
  	    GetDocClass
  	 */
  	public String GetDocClass()
  	{
    	return fDocClass.toString();
  	}

  	/*
  	    GetDocId
  	 */
  	public String GetDocId()
  	{
    	return fDocId.toString();
  	}

  	/*
  	    GetStatus
  	 */
  	public int GetStatus()
  	{
    	// The status is derived, not stored. For example, a class name with a null DocInfo gives
    	// ERROR whatever fCtx holds.
    	if (fDocClass.length() == 0)
      		return DOC_OBJ_STATUS_NOCLASS;  // No class assigned yet
    	else if (DocInfo == null)
      		return DOC_OBJ_STATUS_ERROR;  // There are exceptions
    	else if (fCtx == null)
      		return DOC_OBJ_STATUS_READY;  // It's OK and ready for new or open
    	else
      		return DOC_OBJ_STATUS_ACTIVE;  // It's OK and a document is open
  	}

  	/*
  	    NewDoc
  	 */

  	public boolean NewDoc(String aId) throws Exception
  	{
    	boolean lOK = false;

    	// An open document is closed first, so NewDoc replaces it instead of failing.
    	if (GetStatus() == DOC_OBJ_STATUS_ACTIVE)
      		CloseDoc();

    	if (GetStatus() != DOC_OBJ_STATUS_READY)
      		return false;

    	// Each document gets its own association, which is freed on every failure path below,
    	// either directly or through CloseDoc.
    	fCtx = fSession.NewAssociation();

    	lOK = docstb.DOCOBNW(fCtx, fDocClass.toString());
    	GetErrorInfo();

    	if (lOK)
    	{
      		// Otherwise the given id is set on the server and copied into fDocId only once the
      		// server accepts it.
      		if (fAutoId)
        		lOK = docstb.DOCOBGI(fCtx, fDocId);
      		else
      		{
        		lOK = docstb.DOCOBSI(fCtx, aId);
        		if (lOK)
	   				fDocId.append(aId);
      		}
      		GetErrorInfo();
      		if (!lOK)
        		CloseDoc();
    	}
    	else
    	{
      		// No document was created on this association, so it is freed without calling DOCOBED.
      		fSession.FreeAssociation(fCtx);
      		fCtx = null;
    	}
    	return lOK;
  	}

	/*
	    OpenDoc
	 */

	public boolean OpenDoc(String aId) throws Exception
	{
		boolean lOK = false;
		OInteger lRC = new OInteger(0);

		if (GetStatus() == DOC_OBJ_STATUS_ACTIVE)
			CloseDoc();

		if (GetStatus() != DOC_OBJ_STATUS_READY)
			return false;

		fCtx = fSession.NewAssociation();

		lOK = docstb.DOCOBNW(fCtx, fDocClass.toString());
		GetErrorInfo();

		if (lOK)
		{
			// DOCOBCI reports through lRC, and any nonzero code counts as failure. Because of
			// short-circuit evaluation, DOCOBOP is then not tried.
			lOK = docstb.DOCOBCI(fCtx, aId, lRC);
			if (lOK && (lRC.value != 0))
				lOK = false;
			if (!lOK || !docstb.DOCOBOP(fCtx, aId))
			{
				lOK = false;
			}
			GetErrorInfo();
			if (lOK)
			{
				// Contents are loaded right after opening, and the id is recorded only if that
				// load succeeds.
				lOK = GetServerData();
				if (lOK)
					fDocId.append(aId);
			}
			if (!lOK)
				CloseDoc();
		}
		else
		{
			fSession.FreeAssociation(fCtx);
			fCtx = null;
		}
		return lOK;
	}

  	/*
  	    CloseDoc
  	 */
  	public void CloseDoc() throws Exception
  	{
    	// Does nothing when no document is open, so a second call has no effect.
    	if (fCtx != null)
    	{
      		docstb.DOCOBED(fCtx);
      		fSession.FreeAssociation(fCtx);
      		fCtx = null;
      		fDocId.setLength(0);
    	}
  	}


  	/*
  	    SaveDoc
  	 */
  	public boolean SaveDoc() throws Exception
  	{
    	boolean lOK = false;

    	if (fCtx == null)
      		return false;

    	// Local changes are sent before the save, and DOCOBSV is skipped if sending fails.
    	lOK = SetServerData();

    	if (lOK)
    	{
      		lOK = docstb.DOCOBSV(fCtx);
      		GetErrorInfo();
    	}
    	return lOK;
  	}

  	/*
  	    Execute
  	 */
  	public boolean Execute(String aScript, OInteger aRC) throws Exception
  	{
    	boolean lOK = false;

    	if (fCtx == null)
      		return false;

    	// The script works on the current local data, and its results are read back into the local
    	// fields afterwards.
    	lOK = SetServerData();

    	if (lOK)
    	{
      		lOK = docstb.DOCSCEX(fCtx, aScript, aRC);
      		GetErrorInfo();
      		if (lOK)
        		lOK = GetServerData();
    	}
    	return lOK;
  	}

  	/*************
   	*  GetScriptMessage
  	 **************/
  	public String GetScriptMessage() throws Exception
  	{
    	StringBuffer lMsg = new StringBuffer(0);
    	boolean lOK = false;

    	// Returns an empty string both when no document is open and when the call fails.
    	if (fCtx == null)
      		return "";

    	lOK = docstb.DOCSIGM(fCtx, lMsg);
    	GetErrorInfo();
    	if (lOK)
      		return lMsg.toString();
    	else
      		return "";
  	}

  	/*
  	    DeleteDoc
  	 */
  	public boolean DeleteDoc(String aId) throws Exception
  	{
    	boolean result = false;
    	docdef lDocDef;

    	// Deletion goes through a separate definition handle by class and id, so it needs no open
    	// document.
    	if (fDocClass.length() != 0)
    	{
      		lDocDef = new docdef(fSession);
      		if (lDocDef.Open(fDocClass.toString()) == docdef.OPEN_ERROR_NONE)
      		{
          		result = lDocDef.DeleteId(aId);
      		}
      		lDocDef.Close();
    	}
    	return result;
  	}

  	/*
  	    GetServerXML
  	 */
  	private byte[] GetServerXML() throws Exception
  	{
    	boolean lOK;
    	OInteger lAuxOffset, lTotSize, lReadSiz;

    	if (fCtx != null)
    	{
      		lOK = true;

      		ByteArrayOutputStream lServerBuff = new ByteArrayOutputStream();

    		lAuxOffset = new OInteger(0);
      		lTotSize = new OInteger(0);
      		lReadSiz = new OInteger(0);
      		int lastOffs = 0;

      		// Reads chunk after chunk until one is shorter than BUFFER_SIZE. Each chunk must start
      		// where the previous one ended, or null is returned. Data 2.5 chunks long takes three
      		// calls: two full chunks, then a half chunk that ends the loop.
      		while (lOK)
      		{
        		lOK = docstb.DOCOBGX(fCtx, lAuxOffset, lTotSize, lReadSiz, lServerBuff);
        		if (!lOK)
        		{
            		GetErrorInfo();
            		return null;
        		}
        		else if (lastOffs != lAuxOffset.value)
            		return null;
        		else if (lReadSiz.value != docstb.BUFFER_SIZE)
            		break;
        		else
            		lastOffs += lReadSiz.value;
      		}

      		// Runs once all chunks are read; its result is not checked here.
      		docstb.DOCOBTC(fCtx, true);

      		// The assembled size must equal the total the server reported, or null is returned.
      		if (lServerBuff.size() != lTotSize.value)
        		return null;
      		else
        		return lServerBuff.toByteArray();
       }
       else
     		return null;
  	}

  	/*
  	    GetServerData
  	 */
    private boolean GetServerData() throws Exception
    {
    	boolean lOK;
    	OInteger lAuxOffset, lAuxSize, lAuxLen;
    	ByteArrayOutputStream lServerBuff;
    	ByteArrayInputStream lCliInfo;

    	if (fCtx != null)
    	{
      		lServerBuff = new ByteArrayOutputStream();
      		lAuxOffset = new OInteger(0);
      		lAuxSize = new OInteger(0);
      		lAuxLen = new OInteger(0);

      		// The first call also yields the total size in lAuxSize. The loop appends until that
      		// many bytes are collected, a call fails, or a call returns zero length.
      		lOK = docstb.DOCOBGM(fCtx, lAuxOffset, lAuxSize, lAuxLen, lServerBuff);
      		GetErrorInfo();
      		if (lOK)
      		{
          		while (lServerBuff.size() < lAuxSize.value)
          		{
              		lOK = docstb.DOCOBGM(fCtx, lAuxOffset, lAuxSize, lAuxLen, lServerBuff);
              		GetErrorInfo();
              		if (!lOK || (lAuxLen.value == 0))
                  		break;
          		}

          		// A short transfer returns false without calling ReadServerBuffer, so the local
          		// fields are not touched.
          		if (lServerBuff.size() >= lAuxSize.value)
          		{
              		docstb.DOCOBTC(fCtx, true);
              		GetErrorInfo();

              		lCliInfo = new ByteArrayInputStream(lServerBuff.toByteArray());
              		return ReadServerBuffer(lCliInfo);
          		}
          		else
              		return false;
      		}
      		else
          		return false;
    	}
    	else
        	return false;
    }

  	/*
  	    SetServerData
  	 */
  	private boolean SetServerData() throws Exception
  	{
    	boolean lOK;
    	int lOffset, lSize, lLen;
    	ByteArrayOutputStream lCliInfo;
    	ByteArrayInputStream lServerInfo;

    	lCliInfo = new ByteArrayOutputStream();

    	if ((fCtx != null) && WriteServerBuffer(lCliInfo))
    	{
      		lOffset = 0;
      		lSize = lCliInfo.size();
      		lLen = 0;
      		lServerInfo = new ByteArrayInputStream(lCliInfo.toByteArray());
      		while (lOffset < lSize)
      		{
        		// Each chunk is at most BUFFER_SIZE bytes, and each call carries the running
        		// offset and the total size. Data 2.5 chunks long is sent as full, full, then
        		// half.
        		if ((lSize - lOffset) <= docstb.BUFFER_SIZE)
          			lLen = lSize - lOffset;
        		else
          			lLen = docstb.BUFFER_SIZE;
        		lOK = docstb.DOCOBSM(fCtx, lOffset, lSize, lLen, lServerInfo);
        		GetErrorInfo();
        		if (!lOK)
          			break;
        		lOffset += lLen;
      		}

      		// Only a complete upload is committed with DOCOBTC; a break leaves lOffset short of
      		// lSize.
      		if (lOffset >= lSize)
      		{
        		lOK = docstb.DOCOBTC(fCtx, true);
        		GetErrorInfo();
      		}
      		else
        		lOK = false;
      		// Dirty flags are cleared only after the server accepted the whole buffer.
      		if (lOK)
        		ResetDirty();
      		return lOK;
    	}
    	else
      		return false;
  	}

  	/*
  	   GetErrorInfo
  	 */
  	private void GetErrorInfo()
  	{
  		// Reads fCtx without a null check, so it must only run while an association exists. Each
  		// caller here checks or assigns fCtx first.
  		fLastMethod.setLength(0);
  		fLastMethod.append(fCtx.GetLastMethod());
    	fErrorType = fCtx.GetErrorType();
    	fErrorCode = fCtx.GetErrorCode();
  	}

  	/*
  	    finalize
  	 */
  	protected void finalize() throws Throwable
  	{
    	// Ends and frees an association that is still open when the object is collected.
    	if (fCtx != null)
      		CloseDoc();
    	super.finalize();
  	}


	/*
	 * Read an integer from the buffer in network byte order
	 */
	protected int ReadIndex(InputStream aBuffer)
	{
		try{
			// Two bytes, high byte first: bytes 1 and 2 give 258. The result is -1 only if read
			// throws.
			return 256*aBuffer.read() + aBuffer.read();
		}catch(Exception e){
			return -1;
		}
	}


	/*
	 * Write an integer to the buffer in network byte order
	 */
	protected boolean WriteIndex(int aIdx, OutputStream aBuffer)
	{
		byte[] lVal = new byte[2];

		// Keeps only the low 16 bits, high byte first, so 258 is written as bytes 1 and 2.
		lVal[0] = (byte)(aIdx >> 8);
		lVal[1] = (byte)(aIdx & 255);
		try{
			aBuffer.write(lVal);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/*
	 * Read a string from the buffer
	 */
	protected StringBuffer ReadString(InputStream aBuffer)
	{
		byte[] lChar = new byte[1];

		StringBuffer lAux = new StringBuffer();
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream();

		try{
			// Reads a NUL-terminated string one byte at a time, then decodes its bytes together in
			// the document encoding.
			while ((aBuffer.read(lChar) == 1) && (lChar[0] != 0))
				lBytes.write(lChar[0]);
			// An unsupported fEncoding throws here, and the method then returns null.
			lAux.append(new String(lBytes.toByteArray(), fEncoding));
			return lAux;
		}catch(Exception e){
			return null;
		}
	}

	/*
	    GetDocumentXML
	 */
	protected byte[] GetDocumentXML()
	{
		// Turns any exception into null, the same result as a failed or mismatched transfer.
		try{
			return GetServerXML();
		}catch(Exception e){
			return null;
		}
	}
}
