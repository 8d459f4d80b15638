/*
 * Opens a document class definition on the server over a session association and keeps its
 * description, auto-id flag and field list until it is closed. Open takes a new association from
 * the Session, names the class with DOCDEOD, reads the header with DOCDEGI, then pulls field rows
 * with DOCDEGF into vDocFields. Any failure after the class is opened closes it on the server, and
 * every failure runs Clean, so the object is left inactive. Close and Clean give the association
 * back to the Session and empty the cached state, so FieldCount and Fields only describe the class
 * from the last successful Open.
 */
package pririvel.doc;

import java.util.Vector;

import pririvel.sys.Association;
import pririvel.sys.Session;
import pririvel.util.OBoolean;
import pririvel.util.OInteger;

public class docdef
{
   public static final int TYPE_RECORD        = 'R';
   public static final int TYPE_SEQUENCE      = 'S';
   public static final int TYPE_VECTOR        = 'V';
   public static final int TYPE_FIELD         = 'F';
   public static final int TYPE_SUB_DOCUMENT  = 'D';


   public static final int FORMAT_STRING    = 'S';
   public static final int FORMAT_BOOLEAN   = 'B';
   public static final int FORMAT_NUMERIC   = 'N';
   public static final int FORMAT_DOUBLE    = 'D';
   public static final int FORMAT_INTEGER   = 'I';
   public static final int FORMAT_CHAR      = 'C';
   public static final int FORMAT_NONE      = 'X';

   /**
    * Results of Open; any value other than OPEN_ERROR_NONE means Clean has already run and the
    * object is inactive.
    */
   public static final int   OPEN_ERROR_NONE          = 0;
   public static final int   OPEN_ERROR_ASSOCIATION   = 1;
   public static final int   OPEN_ERROR_INVALID_CLASS = 2;
   public static final int   OPEN_ERROR_SERVER_ERROR  = 3;

   private Association           fCtx            = null;
   /**
    * Filled with docfield rows by Open, in the order the server sends them, and emptied by Clean.
    */
   public Vector                 vDocFields      = new Vector();
   private StringBuffer          fClassName      = new StringBuffer();
   private StringBuffer          fClassDesc      = new StringBuffer();
   private Session               fSession;

   public StringBuffer  LastMethod= new StringBuffer();
   public int      ErrorType = 0;
   public int      ErrorCode = 0;
   public boolean      AutoId  = false;


   public docdef(Session aSession)
   {
      fSession = aSession;
   }

   public boolean Active()
   {
      if( fCtx != null )
         return true;

      return false;
   }

   /**
    * The first DOCDEGF call sends indication 1 and each later call sends 0, appending rows until
    * the server sets lLastRow; a false reply stops at once, and Open then clears any partial rows
    * through Clean.
    */
   private boolean GetDocumentFields() throws Exception
   {
      byte           lFlag = 1;
      OInteger       lCount = new OInteger(0);
      OBoolean       lLastRow = new OBoolean(false);


      while( !lLastRow.booleanValue() )
      {
         if( !docstb.DOCDEGF(fCtx,
                    lFlag,
                    lCount,
                    lLastRow,
                    vDocFields) )
            return false;

         lFlag = 0;
      }

      return true;
   }

   /**
    * Runs on every Close and after a failed Open; it sends nothing to the server, so callers with
    * an open definition send DOCDECD first.
    */
   private void Clean()
   {
      fSession.FreeAssociation(fCtx);
      fCtx = null;
      fClassName.setLength(0);
      fClassDesc.setLength(0);
      AutoId = false;
      vDocFields.removeAllElements();
   }

   public void Close() throws Exception
   {
      if( Active() )
      {
         docstb.DOCDECD(fCtx);
      }

      Clean();
   }

   public int Open(String aClass) throws Exception
   {
      int          lResult = OPEN_ERROR_NONE;
      OInteger     lLen = new OInteger(0);
      OInteger     lFlag = new OInteger(0);
      OInteger     lLang = new OInteger(0);


      // Reopening closes the current definition first, so its association is released before a new
      // one is taken.
      if( fCtx != null )
         Close();

      try
      {
         fCtx = fSession.NewAssociation();
      }
      catch( Exception e )
      {
         lResult = OPEN_ERROR_ASSOCIATION;
      }

      if(  (fCtx != null)  &&
           (lResult == OPEN_ERROR_NONE) )
      {
         if( !docstb.DOCDEOD(fCtx, aClass) )
         {
            lResult = OPEN_ERROR_INVALID_CLASS;
         }
         else
         {
            if(  !docstb.DOCDEGI(fCtx,
               fClassDesc,
               lLen,
               lFlag,
               lLang) )
            {
               lResult = OPEN_ERROR_SERVER_ERROR;
            }
            else
            {
               fClassName.setLength(0);
               fClassName.append(aClass);
               // Bit 0 of the header flag drives AutoId: a flag of 3 sets it and a flag of 2
               // clears it.
               AutoId = (lFlag.intValue() & 1) != 0;

               if( !GetDocumentFields() )
                  lResult = OPEN_ERROR_SERVER_ERROR;
            }

            // The class was opened on the server, so a later failure closes it there before Clean
            // frees the association.
            if( lResult != OPEN_ERROR_NONE )
               docstb.DOCDECD(fCtx);
         }
      }

      if( lResult != OPEN_ERROR_NONE )
      {
         Clean();
      }

      return (lResult);
   }

   public int FieldCount()
   {
      return vDocFields.size();
   }

   public docfield Fields(int aIdx)
   {
      return (docfield)vDocFields.elementAt(aIdx);
   }

   /**
    * Returns false without a server call when no definition is open or the id is empty; otherwise
    * the DOCDEDI reply decides the result.
    */
   public boolean DeleteId(String aId) throws Exception
   {
      if(  fCtx == null ||
           "".equals(aId) )
         return false;

      if(  docstb.DOCDEDI(fCtx,
         aId) )
         return true;

      return false;
   }
}
