package pririvel.oci;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pririvel.sys.Association;
import pririvel.util.FileNameInformation;
import pririvel.util.OInteger;

public class ocifhobj {
	
	private static final byte SEEKMODE = 0;
	private static final byte OPENMODE_GET = 1;
	private static final byte OPENMODE_UPDATE = 2;
	
	private static final int BUFFER_LENGTH = 4000;
	
    private static final String EXTENSIONZIP =".zip";
  
	
	private boolean readData(OInteger aLen,byte[] aBuffer) throws Exception {
		if (ocifhstb.OCIFHRD(mCtx,aLen,aBuffer) == false) {
			close();
			return false;
		} else
			return true;
	}
	
    private void close() throws Exception {
        ocifhstb.OCIFHFC(mCtx);
    }

    /**
     * Any byte 0 to 8 marks the data as binary; bytes with the high bit set count as negative and
     * pass.
     */
    private boolean isText(int aLen,byte[] aBuffer) {
        for (int i = 0; i < aLen; i++) {
             if ((aBuffer[i] >= 0) && (aBuffer[i] < (byte)0x9))
                return false;
        }
        return true;
    }
    
    public String getfullFileName(){
        return (isFile)? (this.localFilePath + fileName) : "";
    }   
	// true if the result of the operation is a file, false if it is in memory
	public boolean  isFile = false;
    public byte [] memory = null;
    private String fileName = "";
    
	public ocifhobj(Association aCtx, int aDownloadLimit,String aLocalFilePath) {
		mCtx = aCtx;
		mdownloadLimit = aDownloadLimit;
		this.localFilePath = aLocalFilePath;
	}
	
   
	/**
     * download the data from database
     * @param aSourceName row name of the file in the database
     * @param aTargetName name that will have the file in the system. If empty, the source file name is used
     * @param aCompress if is true a zip file will be generate
     * @return if the operation success.
     * @throws Exception in error case.
     * NOTE: if the file size is not greater than the limit, aTargerName and aCompress parameters will be ignored
     * set fileName, isFile, memory objects members:
     *  - IsFile will be true in case the file content to big, and a local file generate.
     *  - If is false the content of the file is upload to memory member.
     *  - If IsFile is true the name of the file will be store in the fileName member
     */
    public boolean download(String aSourceName, String aTargetName, boolean aCompress) throws Exception{ 
        // Results are cleared first so a failed download leaves no stale file name or memory from
        // an earlier call.
        fileName = "";
        isFile = false;
        memory = null;
        ByteArrayOutputStream lStream = new  ByteArrayOutputStream();  
        if(!internalDownload(aSourceName, lStream))
            return false;
        // Only data over the limit goes to disk; at or under it stays in memory and the target and
        // compress arguments are ignored.
        if(lStream.size() > mdownloadLimit){
            // write file
            if(aTargetName.length() == 0){
                aTargetName = FileNameInformation.extractFileName(aSourceName);
            }
            writeFile(lStream, aSourceName, localFilePath, aTargetName, aCompress);
            
        }
        else{
            // memory
            memory = lStream.toByteArray();
        }
        return true;
    }	
    
    private void writeFile(ByteArrayOutputStream aStream, 
                            String aSourceName,
                            String aLocalPath, 
                            String aTargetName,
                            boolean aCompress) throws Exception{

        OutputStream lFile;
        if(!aCompress)
            lFile = new FileOutputStream(resolveLocalFile(aLocalPath, aTargetName));
        else{
            // The compressed name gets ".zip" added, while the entry inside keeps the source's
            // file name.
            aTargetName += EXTENSIONZIP;
            FileOutputStream lTempFile = new FileOutputStream(resolveLocalFile(aLocalPath, aTargetName));
            lFile = new ZipOutputStream(lTempFile);
            ZipEntry zentry = new ZipEntry(FileNameInformation.extractFileName(aSourceName));
            ((ZipOutputStream)lFile).putNextEntry(zentry );
        }
        try {
            lFile.write(aStream.toByteArray());
            if(aCompress)
                ((ZipOutputStream)lFile).closeEntry();
        } finally {
            lFile.close(); 
        }
        fileName = aTargetName;
        isFile = true;
    }		

    /**
     * The target is resolved against the directory of aLocalPath and must stay beneath it, so
     * names climbing out with ".." or absolute paths are refused.
     */
    private static File resolveLocalFile(String aLocalPath, String aTargetName) throws IOException {
        File lBase = new File(aLocalPath + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
        File lTarget = new File(aLocalPath + aTargetName).getCanonicalFile();
        String lPrefix = lBase.getPath();
        if (!lPrefix.endsWith(File.separator))
            lPrefix += File.separator;
        if (!lTarget.getPath().startsWith(lPrefix))
            throw new IOException("Invalid target file name: " + aTargetName);
        return lTarget;
    }

	// binary data is read directly; text files are read through ocithobj
    private boolean internalDownload(String aFileName,OutputStream aFile) throws Exception {
        if (ocifhstb.OCIFHFO(mCtx,aFileName,OPENMODE_GET) == false) 
            return false;
        byte[] lArray = new byte[BUFFER_LENGTH];
        OInteger lLen = new OInteger(BUFFER_LENGTH);
        boolean lCheck = false;
        // Reading stops once a read returns fewer than BUFFER_LENGTH bytes, taken as end of file.
        for (int lPos = 0;(ocifhstb.OCIFHFS(mCtx,lPos,SEEKMODE) && (lLen.value == BUFFER_LENGTH));lPos += lLen.value) {
            if (readData(lLen,lArray) == false)
                return false;
            else {
                // The first buffer decides the mode: text stops the loop before anything is
                // written, and the whole file is then fetched through ocithobj.
                if ((lCheck == false) && (isText(lLen.value,lArray)))
                    break;
                else {
                    lCheck = true;
                    aFile.write(lArray,0,lLen.value);
                }
            }
        }
        close();
        if (lCheck == false) {
            ocithobj lObj = new ocithobj(mCtx,aFileName);
            boolean lResult = lObj.getFile(aFile);
            lObj.close();
            return lResult;
        } else
            return true;  
    }
    
    
    public boolean upload(InputStream aData, String aTargetName) throws Exception {
		// Closes any handle left open before opening the target for update.
		close();
		if ((aData == null)
			|| (aTargetName == null)
			|| (aTargetName.length() == 0)
			|| (ocifsstb.OCIFSNF(mCtx, aTargetName) == false)
			|| (ocifhstb.OCIFHFO(mCtx, aTargetName, OPENMODE_UPDATE) == false))
			return false;
		else {
			int len;
			byte[] lBuffer = new byte[BUFFER_LENGTH];
			// A failed write or read still closes the file handle.
			try {
				while ((len = aData.read(lBuffer,0,BUFFER_LENGTH)) > 0) {
					if (ocifhstb.OCIFHWD(mCtx,len,lBuffer) == false)
						return false;
				}
			} finally {
				close();
			}
			return true;
		}
	}  

	private int mdownloadLimit;
	private String localFilePath;
	private Association mCtx;
}
