/*
 * Wraps the file-handling remote methods OCIFHFO, OCIFHFS, OCIFHRD, OCIFHWD and OCIFHFC as static
 * calls on an Association. Each one sets up the named method, writes any arguments in order and
 * invokes it, returning false if setup or invocation fails. Exceptions from the Association pass
 * through to the caller.
 */
package pririvel.oci;

import pririvel.sys.Association;
import pririvel.util.OInteger;

public class ocifhstb {
	// OPEN FILE
	public static boolean OCIFHFO(Association aCtx,String aFileName,byte aMode) throws Exception {
		boolean lResult;
		if (aCtx.setupMethod("OCIFHFO") == true) {
			aCtx.putString(aFileName,250);
			aCtx.putOctet(aMode);
			lResult = aCtx.invokeMethod(false);
		} else
			lResult = false;
		return lResult;
	}
	
	// SEEK FILE
	public static boolean OCIFHFS(Association aCtx,int aPosition,byte aMode) throws Exception {
		boolean lResult;
		if (aCtx.setupMethod("OCIFHFS") == true) {
			aCtx.putInteger(aPosition);
			aCtx.putOctet(aMode);
			lResult = aCtx.invokeMethod(false);
		} else
			lResult = false;
		return lResult;
	}
	
	// READ DATA
	public static boolean OCIFHRD(Association aCtx,OInteger aLen,byte[] aBuffer) throws Exception {
		if ((aCtx.setupMethod("OCIFHRD") == false)	|| (aCtx.invokeMethod(false) == false))
			return false;
		else {
			// The reply carries a length and then that many bytes, copied from offset 0, so
			// aBuffer must hold at least the length the server returns.
			aLen.value = aCtx.getInteger();
			aCtx.getByteArray(aBuffer,0,aLen.value);
			return true;
		}
	}
	
	// CLOSE DATA
	public static boolean OCIFHFC(Association aCtx) throws Exception {
		if ((aCtx.setupMethod("OCIFHFC") == false) || (aCtx.invokeMethod(false) == false))
			return false;
		return true;
	}
	
	// WRITE DATA
	public static boolean OCIFHWD(Association aCtx,int aCount,byte[] aData) throws Exception {
		boolean lResult;
		if (aCtx.setupMethod("OCIFHWD") == true) {
			aCtx.putInteger(aCount);
			aCtx.putByteArray(aData,0,aCount);
			lResult = aCtx.invokeMethod(false);
		} else
			lResult = false;
		return lResult;
	}
}
