package pririvel.oci;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import pririvel.sys.Association;
import pririvel.util.FileNameInformation;
import pririvel.util.OBoolean;
import pririvel.util.OInteger;

/**
 * Object Creation: used for reading from the file
 */
public class ocithobj
{
    private Association fCtx;
    private final static int LINECOUNT = 100;
    private final static byte BYTE_LF = 0x0a;
    private final static byte BYTE_CR = 0x0d;
    private int pageCount = 0;

    /**
     * Flag in case file has been opened
     */
    public boolean Active;
    private String serverFileName;
    /**
     *  in case you want to download the file
     */
    public String downloadFileName;
    private int LastError;

    private void resetControls()
    {
        Active = false;
        serverFileName = "";
        LastError = 0;
    }

    /**
     * Returns the number of lines read, or 0 on failure, with LastError set from the context so
     * getFile can tell an error from an empty file.
     */
    private int readBuffer(int aLine, int aCount, OInteger aLenBuff, OBoolean aEOF, byte[] aStream) throws Exception
    {
        OInteger lCount = new OInteger(0);
        // The server call is skipped once the file is no longer active, so a closed reader always
        // yields 0 lines.
        if(Active && ocithstb.OCITHPR(fCtx, aLine, aCount, lCount, aEOF, aLenBuff, aStream))
        {
            LastError = 0;
        }
        else
        {
            lCount.value = 0;
            LastError = fCtx.GetErrorCode();
        }
        return(lCount.value);
    }

    /**
     * To Read file contents to a Stream
     */
    public boolean getFile(OutputStream aStream) throws Exception
    {
        if(!Active)
            return(false);

        OBoolean lEOF = new OBoolean(false);
        int lLineCount = 0, i, lLineRead = 0, lPtr;
        // Each batch of up to LINECOUNT lines must fit in 4000 bytes; OCITHPR rejects a longer
        // reply and the loop then stops.
        byte[] lArray = new byte[4000];
        OInteger lLenBuff = new OInteger(0);

        do
        {
            // lLineCount is the line position to resume from, so each call asks for the lines
            // after those already read.
            lLineRead = readBuffer(lLineCount, LINECOUNT, lLenBuff, lEOF, lArray);
            if(lLineRead <= 0)
                break;

            // Write the readbuffer to the stream, ending each NUL-terminated line with CR/LF
            int lRSiz = lLenBuff.value;
            lLineCount += lLineRead;

            // Each line ends at a NUL byte or at the end of the data; lPtr + 1 skips that NUL.
            // Data "ab\0c" gives "ab", CR LF, "c", CR LF.
            for(i = 0; i < lRSiz; i = lPtr + 1)
            {
                for(lPtr = i; (lPtr < lRSiz) && (lArray[lPtr] != 0); lPtr++)
                {
                    //Increment lPtr
                }

                // An empty line between two NULs still gets its CR LF; only the byte copy is
                // skipped.
                if(i != lPtr)
                {
                    aStream.write(lArray, i, lPtr - i);
                }
                aStream.write(BYTE_CR);
                aStream.write(BYTE_LF);
            }

        } while(!lEOF.value);

        // The read session is ended and the stream closed even when the loop stopped on an error,
        // and the file is no longer active.
        ocithstb.OCITHER(fCtx);
        Active = false;
        aStream.close();

        // An empty file counts as failure, as does any error during reading.
        if((LastError == 0) && (lLineCount > 0))
            return(true);

        return(false);
    }

    /**
     * Opens the file <b>aFileName</b> for reading in <b>aCtx</b>
     */
    public ocithobj(Association aCtx, String aFileName) throws Exception
    {
        fCtx = aCtx;
        resetControls();
        // Active holds the result of the open call; every other method checks it before talking to
        // the server.
        if((Active = ocithstb.OCITHBR(fCtx, aFileName)))
        {
            serverFileName = aFileName;
        }
        else
        {
            LastError = fCtx.GetErrorCode();
        }
    }

    /**
     * downloads file to destination Directory <br>
     * New name is used in case <b>aNewName</b> is not an empty string
     */
    public boolean downloadFile(String aDestDir, String aNewName) throws Exception
    {
        // Name and directory are joined by plain concatenation, so validateDirectory's result is
        // used as the prefix as is.
        String lDir = FileNameInformation.validateDirectory(aDestDir);

        if(aNewName.length() > 0)
        {
            downloadFileName = lDir + aNewName;
        }
        else
        {
            downloadFileName = lDir + FileNameInformation.extractFileName(serverFileName);
        }
        try(FileOutputStream lFile = new FileOutputStream(downloadFileName))
        {
            return(getFile(lFile));
        }
    }

    /**
     * downloads file to a byte array
     */
    public byte[] downloadFileByteArray(int maxSize) throws Exception
    {
        ByteArrayOutputStream lStream = new ByteArrayOutputStream();
        // The whole file is read before the size check, so a file of maxSize bytes or more is read
        // in full and then dropped as null.
        if((getFile(lStream)) && (lStream.size() < maxSize))
            return(lStream.toByteArray());
        return(null);
    }

    /**
     * returns number of pages in the file
     */
    public int getPageCount() throws Exception
    {
        OInteger lCount;
        if(Active)
        {
            // A count of 0 is not cached, so the server is asked again on every call until it
            // reports more than 0 pages.
            if(pageCount == 0)
            {
                lCount = new OInteger(0);
                if(ocithstb.OCITHGC(fCtx, lCount))
                {
                    pageCount = lCount.value;
                }
            }
        }
        return(pageCount);
    }

    /**
     * Ends reading the file
     */
    public void close() throws Exception
    {
        if(Active)
        {
            ocithstb.OCITHER(fCtx);
            Active = false;
        }
    }

    /**
     * Returns page <B>aIdx</b> from an fts index file
     */
    public String getPage(int aIdx) throws Exception
    {
        if(!Active)
            return("");

        OInteger outCount = new OInteger(0);
        OInteger ateOf = new OInteger(0);
        OInteger dataSize = new OInteger(0);
        OInteger offSet = new OInteger(0);

        // Asks for exactly one entry starting at aIdx; dataSize and offSet then drive the chunked
        // reads below.
        if(ocithstb.OCITHSP(fCtx, aIdx, 1, outCount, ateOf, dataSize, offSet))
        {
            OInteger dataLen = new OInteger(0);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            StringBuffer lResult = new StringBuffer();

            while(dataSize.value > 0)
            {
                buffer.reset();
                if(!ocithstb.OCITHGP(fCtx, offSet.value, dataLen, buffer))
                {
                    return("");
                }
                // A chunk longer than the bytes still expected is cut, so the text never takes
                // more than dataSize bytes.
                if(dataSize.value < dataLen.value)
                    dataLen.value = dataSize.value;
                // Decoded with the shared default charset, so one byte gives one char with
                // ISO-8859-1.
                lResult.append(new String(buffer.toByteArray(), 0, dataLen.value, Association.mDefaultCharset));

                dataSize.value -= dataLen.value;
                offSet.value += dataLen.value;
            }

            // Cut the trailing NULs
            for(int i = lResult.length() - 1; i >= 0; i--)
            {
                if(lResult.charAt(i) != 0)
                {
                    lResult.delete(i + 1, lResult.length());
                    break;
                }
            }


            return(lResult.toString());
        }
        else
            return("");
    }
}
