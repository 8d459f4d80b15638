/*
 * Keeps a document's contents as a DataObj tree built from the inherited DocInfo definition, and
 * converts it to and from the server's transform buffer. Reads overwrite values from the stream
 * and then clear dirty flags; writes send only dirty nodes, each prefixed by its 1-based index,
 * with field values written as fEncoding bytes ended by a zero byte. fldread.ReadField turns text
 * field paths into index arrays that _GetField walks, and GetValue, PutValue, GetLen and SetLen
 * report problems through FieldError. NewDoc creates a fresh tree and CloseDoc drops it.
 */
package pririvel.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pririvel.sys.Session;
import pririvel.util.OInteger;

public class doctrnsf extends custdoc
{
   public static final int FLD_ERROR_NONE           = 0;
   public static final int FLD_ERROR_PARSE          = 1;
   public static final int FLD_ERROR_INDEX          = 2;
   public static final int FLD_ERROR_INVALID_FORMAT = 3;
   public static final int FLD_ERROR_NOT_ALLOWED    = 4;

   public static final int EXE_SCRIPT_UNKNOWN       = -10001;
   public static final int EXE_SCRIPT_EXCEPTION     = -10000;


   /**
    * Root of the document tree: null until NewDoc or the first ReadServerBuffer, and reset to null
    * by CloseDoc.
    */
   private DataObj   fDataObj = null;

   public int      FieldError = FLD_ERROR_NONE;
   public int      LastError = FLD_ERROR_NONE;


   public doctrnsf(Session aSession)
   {
      super(aSession);
   }


   /**
    * Layout is a count, then that many pairs of a 1-based index and an object; an index outside
    * 1..GetCount or a failed child read returns false, and entries read before it stay applied.
    */
   private boolean ReadFixedLenObj(DataCollection   aData,
                   InputStream      aBuffer)
   {
      int         lCount = ReadIndex(aBuffer);
      int         i;
      int         lIdx;


      for( i = 0 ; i < lCount ; i++ )
      {
         lIdx = ReadIndex(aBuffer);
         if( (lIdx < 1)  ||
             (lIdx > aData.GetCount())  ||
             !ReadDataObject(aData.GetField(lIdx), aBuffer) )
            return false;
      }

      return true;
   }

   private boolean ReadCollectionObj(DataCollection aData,
                 InputStream      aBuffer)
   {
      // A resizable collection starts with its new length, applied before the entries so they may
      // index up to it; a negative length fails.
      int lLen = ReadIndex(aBuffer);

      if( lLen >= 0 )
      {
         aData.SetLength(lLen);
         return ReadFixedLenObj(aData, aBuffer);
      }
      return false;
   }

   private boolean ReadFieldObj(ObvDocFieldData   aData,
                InputStream       aBuffer)
   {
      StringBuffer lAux = ReadString(aBuffer);

      if( lAux != null )
      {
         aData.SetServerValue(lAux.toString());
         return true;
      }

      return false;
   }


   private boolean ReadDataObject(DataObj        aData,
                  InputStream    aBuffer)
   {
      // Only leaves are field nodes; every other type is treated as a DataCollection, either
      // fixed-length or resizable.
      if( aData.fDefObj.GetType() == docdef.TYPE_FIELD )
         return ReadFieldObj((ObvDocFieldData) aData, aBuffer);
      else
      {
         DataCollection lData = (DataCollection)aData;

         if( (lData.FixedLen) )
            return ReadFixedLenObj(lData, aBuffer);
         return ReadCollectionObj(lData, aBuffer);
      }
   }

   private boolean WriteFixedLenObj(DataCollection   aData,
                    OutputStream     aBuffer)
   {
      int         i;
      DataObj     lField;
      int         lCount = 0;


      // The first pass counts dirty children so the count can be written ahead of them; with
      // children 1 to 3 and only child 2 dirty, the output is 1, then index 2, then child 2's
      // data.
      for( i = 1 ; i <= aData.GetCount() ; i++ )
        if( aData.GetField(i).GetDirty() )
           lCount++;


      if( !WriteIndex(lCount, aBuffer) )
         return false;

      for( i = 1 ; i <= aData.GetCount() ; i++ )
      {
        lField = aData.GetField(i);
        if(  lField.GetDirty() &&
            (!WriteIndex(i, aBuffer) ||
             !WriteDataObject(lField, aBuffer)) )
            return false;
      }

      return true;
   }

   private boolean WriteCollectionObj(DataCollection aData,
                  OutputStream     aBuffer)
   {
      // Resizable collections write their current element count ahead of the fixed-length body,
      // matching ReadCollectionObj.
      if( WriteIndex(aData.GetCount(), aBuffer) &&
          WriteFixedLenObj(aData, aBuffer) )
         return true;

      return false;
   }

   private boolean WriteFieldObj(ObvDocFieldData   aData,
                 OutputStream      aBuffer)
   {
      byte []     lData = null;
      byte []     lEnd = new byte[1];

      lEnd[0] = 0;

      try
      {
         // Any failure, including an unsupported encoding name, returns false instead of throwing.
         lData = (aData.GetServerValue()).getBytes(fEncoding);

         aBuffer.write(lData);
         aBuffer.write(lEnd);

         return true;
      }
      catch( Exception E )
      {
         return false;
      }
   }


   private boolean WriteDataObject(DataObj      aData,
                   OutputStream aBuffer)
   {
      if( aData.fDefObj.GetType() == docdef.TYPE_FIELD )
         return WriteFieldObj((ObvDocFieldData) aData, aBuffer);
      else
      {
         DataCollection lData = (DataCollection)aData;

         if( (lData.FixedLen) )
            return WriteFixedLenObj(lData, aBuffer);
         return WriteCollectionObj(lData, aBuffer);
      }
   }

   // ReadServerBuffer
   // Reads a transform buffer from the server.
   protected boolean ReadServerBuffer(InputStream aBuffer)
   {
      boolean lResult = false;

      // The tree is built here when no NewDoc has run, so a buffer can arrive first.
      if( fDataObj == null )
      {
         fDataObj = dataconstructor.CreateDataObject(DocInfo);
         fDataObj.ResetDirty();
      }

      try
      {
         // A stream reporting nothing available counts as success and leaves the tree untouched.
         if( aBuffer.available() > 0)
            lResult = ReadDataObject(fDataObj, aBuffer);
         else
            lResult = true;
      }
      catch(IOException E)
      {
         lResult = false;
      }

      // Clearing dirty flags after a read stops server values from being sent back by
      // WriteServerBuffer.
      if( lResult )
        fDataObj.ResetDirty();

      return lResult;
   }

   protected boolean WriteServerBuffer(OutputStream aBuffer)
   {
      // Returns false when there is no tree; a tree with nothing dirty writes nothing and returns
      // true.
      if( fDataObj != null )
      {
         if( fDataObj.GetDirty() )
            return WriteDataObject(fDataObj, aBuffer);

         return true;
      }

      return false;
   }

   protected void ResetDirty()
   {
      if( fDataObj != null )
        fDataObj.ResetDirty();
   }

   public String getXML() {
      // Bytes are decoded with the document's encoding, fEncoding.
      byte []lXML = GetDocumentXML();
      if (lXML == null)
         return null;
      return new String(lXML, java.nio.charset.Charset.forName(fEncoding));
   }

   public boolean NewDoc(String   aId) throws Exception
   {
      boolean   lResult = super.NewDoc(aId);

      if( lResult )
      {
         // A fresh tree with dirty flags cleared means only values set afterwards are written to
         // the server.
         fDataObj = dataconstructor.CreateDataObject(DocInfo);
         fDataObj.ResetDirty();
      }

      return lResult;
   }

   public boolean Execute(String   aScript)
   {
     OInteger   lRC = new OInteger(0);

     try
     {
         // The server return code becomes LastError; a false result with code 0 is reported as
         // EXE_SCRIPT_UNKNOWN, and any exception as EXE_SCRIPT_EXCEPTION with false returned.
         boolean result = Execute(aScript, lRC);
         LastError = lRC.value;

         if( !result && (LastError == 0) )
            LastError =  EXE_SCRIPT_UNKNOWN;

         return result;
     }
     catch( Exception e )
     {
         LastError =  EXE_SCRIPT_EXCEPTION;
     }

      return false;
   }

   public void CloseDoc() throws Exception
   {
      super.CloseDoc();
      fDataObj = null;
   }

   /**
    * Walks the index path from aPos: -1 ends the path and returns the current node, going past
    * MAX_FIELD_LEVEL or below a field gives null, and an index outside 1..GetCount sets
    * FLD_ERROR_INDEX. For example, path 2, 3, -1 returns child 3 of child 2 of the root.
    */
   private DataObj _GetField(int[] aIdx, int aPos, DataObj aObj, boolean aCreate)
   {
      int lIdx;
      int lCount;

      // aIdx[aPos] is read even when aPos equals MAX_FIELD_LEVEL, so the array needs
      // MAX_FIELD_LEVEL plus one entries unless -1 comes earlier.
      if( (aPos <= fldread.MAX_FIELD_LEVEL) && (aIdx[aPos] == -1)  )
         return aObj;

      if( (aPos >= fldread.MAX_FIELD_LEVEL) || (aObj.fDefObj.GetType() == docdef.TYPE_FIELD) )
         return null;

      lIdx = aIdx[aPos];
      // With aCreate, a sequence grows by one when the index is exactly one past its end: a
      // sequence of 4 accepts index 5 and becomes length 5, but index 6 still fails.
      if( aCreate )
      {
         lCount = ((DataCollection)aObj).GetCount();
         if(  (lIdx == (lCount+1)) &&
            (aObj.fDefObj.GetType() == docdef.TYPE_SEQUENCE) )
         {
            ((DataCollection)aObj).SetLength(lCount+1);
         }
      }

      if( (lIdx > 0) && (lIdx <= ((DataCollection)aObj).GetCount()) )
      {
          return _GetField(aIdx, aPos+1, ((DataCollection)aObj).GetField(lIdx), aCreate);
      }
      else
         FieldError = FLD_ERROR_INDEX;

      return null;
   }

   private DataObj GetField(String aFieldName, boolean aCreate)
   {
      int []sIdx;

      FieldError = FLD_ERROR_NONE;

      // ReadField gives null for a name it cannot parse; FieldError is reset first so an old error
      // does not outlive a successful lookup.
      sIdx = fldread.ReadField(DocInfo, aFieldName);

      if( sIdx != null )
      {
         return _GetField(sIdx, 0, fDataObj, aCreate);
      }

      FieldError = FLD_ERROR_PARSE;

      return null;
   }

   public boolean GetValue(String   aField, StringBuffer aVal)
   {
      DataObj lObj = GetField(aField, false);

      if( lObj != null )
      {
         // Only leaf nodes hold a value; naming a collection gives FLD_ERROR_NOT_ALLOWED.
         if( lObj.fDefObj.GetType() == docdef.TYPE_FIELD )
         {
            aVal.setLength(0);
            aVal.append(((ObvDocFieldData)lObj).GetValue());
            return true;
         }

         FieldError = FLD_ERROR_NOT_ALLOWED;
      }

      return false;
   }

   public boolean PutValue(String   aField, String aVal)
   {
      // A null value is rejected before the path is walked, so aCreate grows nothing.
      if( aVal == null )
      {
         FieldError = FLD_ERROR_NOT_ALLOWED;
         return false;
      }

      DataObj lObj = GetField(aField, true);

      if( lObj != null )
      {
         if( lObj.fDefObj.GetType() == docdef.TYPE_FIELD )
         {
            // A value that SetValue refuses is reported as FLD_ERROR_INVALID_FORMAT.
            if( ((ObvDocFieldData)lObj).SetValue(aVal) )
               return true;

            FieldError = FLD_ERROR_INVALID_FORMAT;

            return false;
         }

         FieldError = FLD_ERROR_NOT_ALLOWED;
      }

      return false;
   }

   public int GetLen(String   aField)
   {
      DataObj lObj = GetField(aField, false);

      if( lObj != null )
      {
         // -1 means the lookup failed or the path names a field rather than a collection.
         if( lObj.fDefObj.GetType() != docdef.TYPE_FIELD )
            return ((DataCollection)lObj).GetCount();

         FieldError = FLD_ERROR_NOT_ALLOWED;
      }


      return -1;
   }


   public boolean SetLen(String   aField, int aVal)
   {
      DataObj lObj = GetField(aField, false);

      if( lObj != null )
      {
         if( lObj.fDefObj.GetType() != docdef.TYPE_FIELD )
         {
            // SetLen looks up without the grow-on-append step; a refused length gets
            // FLD_ERROR_NOT_ALLOWED, the same code as naming a field.
            if( ((DataCollection)lObj).SetLength(aVal) )
               return true;

            FieldError = FLD_ERROR_NOT_ALLOWED;
            return false;
         }

         FieldError = FLD_ERROR_NOT_ALLOWED;
      }

      return false;
   }
}
