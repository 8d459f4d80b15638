package pririvel.oci;

import pririvel.sys.Association;
import pririvel.util.OInteger;

/**
 * Class presents the STub for The Core parts, <br>
 * Only static procedures are defined to pass parmeters in thru the calling session
 */
public class ocistb
{
    /**
     * Get different version numbers
     * @param aVersion version
     * @param aRelease release
     * @param aLevel level
     */
    public static boolean OCIUTSV(Association aCtx, OInteger aVersion, OInteger aRelease, OInteger aLevel)
            throws Exception
    {
        // The three values are read in the order version, release, level; on any failure the
        // holders keep their old values.
        if(aCtx.setupMethod("OCIUTSV"))
        {
            if(aCtx.invokeMethod(false))
            {
                // Read order must match the reply order; swapping these reads would swap the
                // numbers.
                aVersion.value = aCtx.getInteger();
                aRelease.value = aCtx.getInteger();
                aLevel.value = aCtx.getInteger();
                return(true);
            }
        }
        return(false);
    }
}
