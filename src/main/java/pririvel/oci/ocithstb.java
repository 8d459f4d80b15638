package pririvel.oci;

import java.io.OutputStream;

import pririvel.sys.Association;
import pririvel.util.OBoolean;
import pririvel.util.OInteger;

/**
 * Class presents the Thesaurus Stub, <br>
 * Only static procedures are defined to pass parmeters in thru the calling session
 */
public class ocithstb
{
    /**
     * Open Thesaurus File Read/Only
     */
    public static boolean OCITHBR(Association aCtx, String aFileName)  throws Exception
    {
        // The file name is cut to 80 characters, shorter than the 250 used by the file system
        // stub.
        if(aCtx.setupMethod("OCITHBR"))
        {
            aCtx.putString(aFileName, 80);
            return(aCtx.invokeMethod(false));
        }
        return(false);
    }

    /**
     * End file Read
     */
    public static boolean OCITHER(Association aCtx)  throws Exception
    {
        if(aCtx.setupMethod("OCITHER"))
            if(aCtx.invokeMethod(false))
                return(true);
        return(false);
    }

    /**
     * Read File
     */
    public static boolean OCITHPR(Association aCtx, int aPosition, int aMaxLines, OInteger aReadCount, OBoolean aEndFile,
            OInteger aDataLen, byte[] aBuffer) throws Exception
    {
        // Replies come in the order line count, end-of-file flag, data length, data bytes; reads
        // must follow that order.
        if(aCtx.setupMethod("OCITHPR"))
        {
            aCtx.putInteger(aPosition);
            aCtx.putInteger(aMaxLines);
            if(aCtx.invokeMethod(false))
            {
                aReadCount.value = aCtx.getInteger();
                aEndFile.value = aCtx.getBoolean();
                aDataLen.value = aCtx.getInteger();
                // A negative length or one longer than the caller's buffer is refused, leaving the
                // data unread and the length reported as 0.
                if((aDataLen.value < 0) || (aDataLen.value > aBuffer.length))
                {
                    aDataLen.value = 0;
                    return(false);
                }
                aCtx.getByteArray(aBuffer, 0, aDataLen.value);
                return(true);
            }
        }
        return(false);
    }

    /**
     * spool to a buffer
     *
     * Returns the number of valid entries in the <b>aOutcount</b><br>
     * <b>aAteof</b> 0 if this entry is not the last one, otherwise different from 0<br>
     * <b>aDataSize</b> size of the data in the buffer (bytes)<br>
     * <b>aOffSet</b> offset to pass to OCITHGP<br>
     */
    public static boolean OCITHSP(Association aCtx, int aFrom, int aCount, OInteger aOutcount,
            OInteger aAteof, OInteger aDatasize, OInteger aOffset) throws Exception
    {
        if(aCtx.setupMethod("OCITHSP"))
        {
            aCtx.putInteger(aFrom);
            aCtx.putInteger(aCount);
            if(aCtx.invokeMethod(false))
            {
                aOutcount.value = aCtx.getInteger();
                aAteof.value = aCtx.getShort();
                aDatasize.value = aCtx.getInteger();
                aOffset.value = aCtx.getInteger();
                return(true);
            }
        }
        return(false);
    }

    /**
     * get the content of the buffer in spooling mode
     */
    public static boolean OCITHGP(Association aCtx, int aOffset, OInteger aDataLen, OutputStream aData) throws Exception
    {
        if(aCtx.setupMethod("OCITHGP"))
        {
            aCtx.putInteger(aOffset);
            if(aCtx.invokeMethod(false))
            {
                aDataLen.value = aCtx.getInteger();
                // The result of getStream is not checked here; a failed transfer only shows in the
                // context's error state.
                aCtx.getStream(aData, aDataLen.value);
                return(true);
            }
        }
        return(false);
    }

    /**
     * Give the number of pages available in thesaurus file
     */
    public static boolean OCITHGC(Association aCtx, OInteger aCount) throws Exception
    {
        if(aCtx.setupMethod("OCITHGC"))
        {
            if(aCtx.invokeMethod(false))
            {
                aCount.value = aCtx.getInteger();
                return(true);
            }
        }
        return(false);
    }

    /**
     * Open Thesaurus File in read/write
     */
    public static boolean OCITHBW(Association aCtx, String aFileName) throws Exception
    {
        if(aCtx.setupMethod("OCITHBW"))
        {
            aCtx.putString(aFileName, 80);
            return(aCtx.invokeMethod(false));
        }
        return(false);
    }

    /**
     * Add a page to the Thesaurus(index) file, <br>
     * returns <b>True</b> if OK
     */
    public static boolean OCITHSW(Association aCtx, int aCount, byte[] aData) throws Exception
    {
        // aCount must not exceed aData.length; the count is sent first so the server knows how
        // many bytes follow.
        if(aCtx.setupMethod("OCITHSW"))
        {
            aCtx.putInteger(aCount);
            aCtx.putByteArray(aData, 0, aCount);
            return(aCtx.invokeMethod(false));
        }
        return(false);
    }

    /**
     *	End file write
     */
    public static boolean OCITHEW(Association aCtx) throws Exception
    {
        if(aCtx.setupMethod("OCITHEW"))
            if(aCtx.invokeMethod(false))
                return(true);
        return(false);
    }
}
