/*
 * Fetches numbered code map tables from a remote session as one '|'-separated key=value string,
 * and looks up single keys in such strings. getCodeMapContents loads a table on first use through
 * the OCIUTCM remote method and keeps it in the caller-supplied array, holding a lock on that
 * array while it does so. Failed loads are not stored, so they are retried on the next call.
 */
package pririvel.oci;

import pririvel.sys.Association;
import pririvel.sys.Session;

public class CodeMapAccess {
	
	public class CodeMapTable {
		public int mECount = 0;
		public String mContents;
	}
	
	private boolean loadMap(int aTabNo,CodeMapTable aTarget) {
		boolean lResult = false;
		Association lCtx = null;
		aTarget.mECount = 0;
		
		if (mSession == null)
			return false;
				
		try {
			lCtx = mSession.NewAssociation();
			if (lCtx.setupMethod("OCIUTCM") == true) {
				lCtx.putInteger(aTabNo);
				
				if (lCtx.invokeMethod(false)) {
					aTarget.mECount = lCtx.getInteger();
					if (aTarget.mECount > 0) {
						// The reply gives a byte count whose last byte is dropped, and the
						// remaining NUL separators become '|'; a count of 1 or less leaves the
						// table empty and the load fails.
						int lLen = lCtx.getInteger();
						if (lLen > 1) {
							lLen--;
							byte[] lBytes = new byte[lLen];
							lCtx.getByteArray(lBytes,0,lLen);
							for (int i = 0; i < lLen; i++) {
								if (lBytes[i] == 0)
									lBytes[i] = (byte)'|';
							}								
							aTarget.mContents = new String(lBytes,0,lLen,Association.mDefaultCharset);
							lResult = true;
						} else
							aTarget.mECount = 0;
					}
				}	
			}
		}catch( Exception e ) {
		} finally {
			mSession.FreeAssociation(lCtx);
		}
		
		return lResult;
	}
	
	public String getCodeMapContents(int aCodeTabNo) {
		CodeMapTable lTable;
		synchronized (mCodeMaps) {
			if ((aCodeTabNo <= 0) || (aCodeTabNo >= mCodeMaps.length))
				return "";
			else {
				if ((lTable = (CodeMapTable)mCodeMaps[aCodeTabNo]) == null) {
					lTable = new CodeMapTable();
					if (loadMap(aCodeTabNo,lTable) == false)
						return "";
					else
						mCodeMaps[aCodeTabNo] = lTable;
				}						
				return lTable.mContents;
			}
		}
	}

	public String mapItem(String aMap,String aKey) {
		String lResult;
		int iBeg;
		int iEnd;				
		int iLen = aKey.length();
		
		if ((iLen <= 0) || (aMap.length() <= (iLen + 1)))
			lResult = "";
		else {
			// Example: in A=1|B=2, key A matches at the start and gives 1. Key B is found through
			// |B= at 3, so its value starts at 6 and runs to the next '|' or the end, giving 2.
			// lastIndexOf makes the last duplicate win after the first entry.
			if ((aMap.startsWith(aKey)) && (aMap.charAt(iLen) == '='))
				iBeg = iLen + 1;
			else {
				String lSearch = "|" + aKey + "=";					
				if ((iBeg = aMap.lastIndexOf(lSearch)) != -1)
					iBeg += iLen + 2;
			}
			if (iBeg < 0)
				lResult = "";
			else {
				if ((iEnd = aMap.indexOf("|",iBeg)) == -1)
					lResult = aMap.substring(iBeg);
				else
					lResult = aMap.substring(iBeg,iEnd);
			}
		}
		return lResult;
	}	
	
	public CodeMapAccess(Session aSession,Object[] aCodeMaps) {
		synchronized (this) {
			mSession = aSession;
			mCodeMaps = aCodeMaps;
		}		
	}
	
	private Session mSession;
	private Object[] mCodeMaps;
}
