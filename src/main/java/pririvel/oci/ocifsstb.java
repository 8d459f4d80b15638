package pririvel.oci;

import pririvel.sys.Association;

/**
 * Class presents the file system Stub, <br>
 * Only static procedures are defined to pass parmeters in thru the calling session
 */
public class ocifsstb
{
    /**
     * define file name
     */
    public static boolean OCIFSDF(Association aCtx, String aFileName) throws Exception
    {
        // Returns false without sending when the call cannot be set up; the name is cut to at most
        // 250 characters before sending.
        if(aCtx.setupMethod("OCIFSDF"))
        {
            aCtx.putString(aFileName, 250);
            return(aCtx.invokeMethod(false));
        }
        return(false);
    }

    /**
     * fill file name
     */
    public static boolean OCIFSNF(Association aCtx, String aFileName) throws Exception
    {
        // Same wire layout as OCIFSDF: one string of at most 250 characters, then a two-way call.
        if(aCtx.setupMethod("OCIFSNF"))
        {
            aCtx.putString(aFileName, 250);
            return(aCtx.invokeMethod(false));
        }
        return(false);
    }
}
