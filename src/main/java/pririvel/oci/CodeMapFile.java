/*
 * Reads code map tables from a file of 64-byte blocks, mapped read-only and read little-endian.
 * The constructor checks the header in block 0, then reads one directory entry per table from
 * block 1 onward. A table's text is loaded only when getCodeMap first asks for it; it is then
 * parsed into the table's key map and its '|'-joined contents, and kept. If the file cannot be
 * opened or the header does not match, the table size stays 0 and every lookup returns null or an
 * empty string. getCodeMap and the size query synchronize on the instance.
 */
package pririvel.oci;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import pririvel.sys.Association;
import pririvel.util.TStringList;

public class CodeMapFile {

	private static final int CMAP_MAGIC_VALUE = 0x2540843;
	private static final int CMAP_VERSION_VAL = 2;
	private static final int CMAP_NAME_LEN = 18;
	private static final int CMAP_BLOCK_SIZE = 64;

	public class CodeMapTable extends HashMap {
		public boolean mLoaded = false;
		public String mName;
		public String mDescr;
		public StringBuffer mContents;
		/**
		 * Sixteen slots match the room left in a 64-byte directory block: 19 name bytes and 13
		 * bytes of counts and skipped fields leave 32 bytes for 2-byte block numbers.
		 */
		public int mBlocks[] = new int[16];
		public int mBlockCount;
		public int mCodeSize = 0;
		
		public CodeMapTable() {
			mBlockCount = 0;
			mDescr = "";
			mName = "";
			mContents = new StringBuffer();
		}
		
		public void addItem(String aItem,int aKl) {
			if (mContents.length() != 0)
				mContents.append('|');
			mContents.append(aItem);
            // The key is the text before the '=' at aKl, and the value is everything after it.
            put(aItem.substring(0,aKl),aItem.substring(aKl + 1));
		}
	
	}
	
	private MappedByteBuffer readBlock(int blkno) throws IOException {
		// Block 0 is allowed before the header has set the file size in blocks, and any other
		// block number must be below that size; block n starts at byte n * 64.
		if ((blkno != 0) && (blkno >= mCodeMapFileSize))
			throw new IOException("");
		
		return mFileChannel.map(FileChannel.MapMode.READ_ONLY,blkno * CMAP_BLOCK_SIZE,CMAP_BLOCK_SIZE);
	}	
	
	private boolean validCodeMapFile() {
		boolean result = false;
		try {
			ByteBuffer lMBB = readBlock(0).order(ByteOrder.LITTLE_ENDIAN);
			int magic = lMBB.getInt();
			// The header stores the highest table number, so a stored 5 gives a size of 6, with
			// slot 0 unused.
			mCodeMapTableSize = lMBB.getShort() + 1;
			int version = lMBB.getShort();
			mCodeMapFileSize = lMBB.getInt();
			if ((magic == CMAP_MAGIC_VALUE) && (version == CMAP_VERSION_VAL))
				result = true;
			else
				mCodeMapTableSize = 0;
			} catch (Exception e) {
		}
		return result;
	}
	
	private CodeMapTable getCodeMapEntry(int aIndex) {
		CodeMapTable lResult;
		try {
			byte[] lBuff = new byte[CMAP_NAME_LEN + 1];
			ByteBuffer lMBB = readBlock(aIndex).order(ByteOrder.LITTLE_ENDIAN);
			lMBB.get(lBuff);
			// An empty name marks an unused slot, which stays null and makes getCodeMap return
			// null for that number.
			if (lBuff[0] == 0)
				lResult = null;
			else { 
				int i;
				for (i = 0; (i < (CMAP_NAME_LEN + 1)) && (lBuff[i] != 0); i++);
				lResult  = new CodeMapTable();
				lResult.mName = new String(lBuff,0,i,mCharsetName);
				lResult.mBlockCount = lMBB.get();
				lMBB.getShort();
				lResult.mCodeSize = lMBB.getShort();
				lMBB.getInt();
				lMBB.getInt();
				for (i = 0; i < lResult.mBlockCount; i++) {
					lResult.mBlocks[i] = lMBB.getShort();
				}
			}
		} catch (Exception e) {
			lResult = null;
		}
		return lResult;
	}
	
	private boolean loadMap(CodeMapTable aTarget) {
		boolean lResult;
		if (aTarget == null)
			lResult = false;
		else {
			if (aTarget.mLoaded == true)
				lResult = true;
			else {
				try {
					MappedByteBuffer lMBB;
					int sz = aTarget.mCodeSize;
					byte[] lBuff = new byte[sz];
					int j = 0;
					int k;
					for (int i = 0; i < aTarget.mBlockCount; i++) {
						lMBB = readBlock(aTarget.mBlocks[i]);
						k = CMAP_BLOCK_SIZE;
						// The last block is cut to what remains of mCodeSize; for example, 150
						// bytes are read as 64, 64 and 22.
						if ((j + k) > sz)
							k = sz - j;
						lMBB.get(lBuff,j,k);
						j += k;
					}
					TStringList lSL = new TStringList();
					j = 0;
					int i;
					for (i = 0; i < sz; i++) {
						if ((lBuff[i] == 13) || (lBuff[i] == 10)) {
							// A break directly after the previous break adds no entry, so a CR LF
							// pair ends only one line.
							if (j != (i - 1))
								lSL.add(new String(lBuff,j,i - j,mCharsetName));
							j = i;
						}
					}
					if (j != (i - 1))
						lSL.add(new String(lBuff,j,i - j,mCharsetName));

					lResult = true;
					String lItem;
					for (i = 0; i < lSL.count(); i++) {
						lItem = lSL.get(i);
						
						j = lItem.indexOf("=");
						if (j < 0) {
							lResult = false;
							break;
						} else {
							if (i == 0) {
								// The first line must be DESCRIPTION=..., otherwise the load fails
								// and the table stays unloaded.
								if (lItem.substring(0,j).compareTo("DESCRIPTION") == 0)
									aTarget.mDescr = lItem.substring(j + 1);
								else {
									lResult = false;
									break;
								}
							} else {
								// a DEFAULT entry on the second line is skipped
								if ((i == 1) && (lItem.substring(0,j).compareTo("DEFAULT") == 0)) {
								} else
									aTarget.addItem(lItem,j);
							}
						}
					}
					
					if (lResult) {
						// Only a fully parsed table is marked as loaded, so later calls reuse it
						// without reading the file again.
						aTarget.mLoaded = true;
					}
				} catch( Exception e ) {
					lResult = false;
				}
			}
		}
		return lResult;
	}
	
	public String getCodeMapContents(int aCodeTabNo) {
		CodeMapTable lResult;
		if ((lResult = (CodeMapTable)getCodeMap(aCodeTabNo)) == null)
			return "";
		else
			return lResult.mContents.toString();
	}
	
	public String mapItem(int aCodeTabNo,String aKey) {
		String lValue;
		HashMap lMap = getCodeMap(aCodeTabNo);
		if ((lMap == null) || ((lValue = (String)lMap.get(aKey)) == null))
			return "";
		else
			return lValue;
	}	
	
	public CodeMapFile(String aFileName) {
		synchronized (this) {
			try { 
				mMapFile = new FileInputStream(aFileName);
				mFileChannel = mMapFile.getChannel();
			} catch (Exception e) {
				mMapFile = null;
				mFileChannel = null;
			}
			if (validCodeMapFile() == true) {			
				mCodeMaps = new CodeMapTable[mCodeMapTableSize];			
				for (int i = 1; i < mCodeMapTableSize; i++)
					mCodeMaps[i] = getCodeMapEntry(i);
			} else {
				try {
					if (mMapFile != null)
						mMapFile.close();
				} catch (IOException e) {
				}
				mMapFile = null;
			}
		}
	}
	
	public synchronized int codeMapTableSize() {
		return mCodeMapTableSize;
	}
	
	public synchronized HashMap getCodeMap(int aCodeTabNo) {
		HashMap lResult;
		CodeMapTable lTable;
		
		if ((aCodeTabNo <= 0) || (aCodeTabNo >= mCodeMapTableSize))
			lResult = null;
		else {
			lTable = mCodeMaps[aCodeTabNo];
			if (loadMap(lTable) == false)
				lResult = null;
			else
				lResult = lTable;
		}
		
		return lResult;
	}
	
	private FileInputStream mMapFile;
	private FileChannel mFileChannel;
	private CodeMapTable[] mCodeMaps; 
	private int mCodeMapTableSize = 0;	
	private int mCodeMapFileSize = 0;
	private String mCharsetName = Association.mDefaultCharset;
}
