/*
 * Client stubs for server methods reached through an Association. Each call names the method with
 * setupMethod, writes its arguments in order, runs invokeMethod(false) and, on success, reads the
 * reply values in the exact order the server sends them. A false from setupMethod or invokeMethod
 * becomes a false result, while exceptions from the Association pass through to the caller. docdef
 * uses DOCDEOD, DOCDEGI, DOCDEGF, DOCDECD and DOCDEDI.
 */
package pririvel.doc;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pririvel.sys.Association;
import pririvel.util.OBoolean;
import pririvel.util.OInteger;

public class docstb
{
   public static final int BUFFER_SIZE = 8000;


   public static boolean DOCOBNW(Association aCtx,
                String       aClass) throws Exception
   {
      if( aCtx.setupMethod("DOCOBNW") )
      {
         // The class name goes out with a width of 10, the same width DOCDEOD and the script calls
         // use; document ids use 26.
         aCtx.putString(aClass, 10);
         return aCtx.invokeMethod(false);
      }

      return false;
   }

   public static boolean DOCOBGI(Association aCtx,
                StringBuffer aId) throws Exception
   {
      if( aCtx.setupMethod("DOCOBGI") )
      {
         if( aCtx.invokeMethod(false) )
         {
            aId.setLength(0);
            // aId is replaced only after a successful call, so on failure the caller's buffer
            // keeps its old contents.
            aId.append(aCtx.getString(26));
            return true;
         }
      }

      return false;
   }

   public static boolean DOCOBSI(Association aCtx,
                String       aId) throws Exception
   {
      if( aCtx.setupMethod("DOCOBSI") )
      {
         aCtx.putString(aId, 26);
         return aCtx.invokeMethod(false);
      }

      return false;
   }

   public static boolean DOCOBED(Association aCtx) throws Exception
   {
      if( aCtx.setupMethod("DOCOBED") )
      {
         if( aCtx.invokeMethod(false) )
            return true;
      }

      return false;
   }

   public static boolean DOCOBCI(Association aCtx,
                String       aId,
                OInteger     aRC) throws Exception
   {
      if( aCtx.setupMethod("DOCOBCI") )
      {
         aCtx.putString(aId, 26);
         if( aCtx.invokeMethod(false) )
         {
            // The result code comes back as a short, unlike DOCSCEX, which reads a full integer.
            aRC.value = aCtx.getShort();
            return true;
         }
      }

      return false;
   }

   public static boolean DOCOBOP(Association aCtx,
                String       aId) throws Exception
   {
      if( aCtx.setupMethod("DOCOBOP") )
      {
         aCtx.putString(aId, 26);
         return aCtx.invokeMethod(false);
      }

      return false;
   }

   public static boolean DOCOBSV(Association aCtx) throws Exception
   {
      if( aCtx.setupMethod("DOCOBSV") )
      {
         if( aCtx.invokeMethod(false) )
            return true;
      }

      return false;
   }

   public static boolean DOCSIGM(Association aCtx,
                 StringBuffer aMsg) throws Exception
   {
      if( aCtx.setupMethod("DOCSIGM") )
      {
         if( aCtx.invokeMethod(false) )
         {
            aMsg.setLength(0);
            // The message is read with a width of 80 and replaces aMsg only on success.
            aMsg.append(aCtx.getString(80));
            return true;
         }
      }

      return false;
   }

   public static boolean DOCSCEX(Association aCtx,
                 String      aScript,
                 OInteger      aRC) throws Exception
   {
      if( aCtx.setupMethod("DOCSCEX") )
      {
         // The script name uses width 10, and aRC is set only when the invoke succeeds.
         aCtx.putString(aScript, 10);
         if( aCtx.invokeMethod(false) )
         {
            aRC.value = aCtx.getInteger();
            return true;
         }
      }

      return false;
   }

   public static boolean DOCOBGM(Association aCtx,
                 OInteger      aOffset,
                 OInteger      aSize,
                 OInteger      aLen,
                 OutputStream  aBuffer) throws Exception
   {
      if( aCtx.setupMethod("DOCOBGM") )
      {
         if( aCtx.invokeMethod(false) )
         {
            // Three integers come before the data: offset, size and length; getStream is then
            // asked for aLen.value bytes into aBuffer, so a length of 0 asks for none.
            aOffset.value = aCtx.getInteger();
            aSize.value   = aCtx.getInteger();
            aLen.value    = aCtx.getInteger();
            aCtx.getStream(aBuffer, aLen.value);
            return true;
         }
      }

      return false;

   }

   public static boolean DOCOBGX(Association aCtx,
                 OInteger      aOffset,
                 OInteger      aSize,
                 OInteger      aLen,
                 OutputStream  aBuffer) throws Exception
   {
      if( aCtx.setupMethod("DOCOBGX") )
      {
         if( aCtx.invokeMethod(false) )
         {
            // Same reply layout as DOCOBGM; only the server method name differs.
            aOffset.value = aCtx.getInteger();
            aSize.value   = aCtx.getInteger();
            aLen.value    = aCtx.getInteger();
            aCtx.getStream(aBuffer, aLen.value);
            return true;
         }
      }

      return false;

   }

   public static boolean DOCOBSM(Association aCtx,
                 int           aOffset,
                 int           aSize,
                 int           aLen,
                 InputStream   aBuffer) throws Exception
   {
      if( aCtx.setupMethod("DOCOBSM") )
      {
         // The request mirrors the DOCOBGM reply: offset, size and length, followed by aLen bytes
         // taken from aBuffer.
         aCtx.putInteger(aOffset);
         aCtx.putInteger(aSize);
         aCtx.putInteger(aLen);
         aCtx.putStream(aBuffer,  aLen);
         return aCtx.invokeMethod(false);
      }

      return false;

   }

   public static boolean DOCOBTC(Association aCtx,
                 boolean       aCommit) throws Exception
   {
      if( aCtx.setupMethod("DOCOBTC") )
      {
         aCtx.putBoolean(aCommit);
         return aCtx.invokeMethod(false);
      }

      return false;
   }


   public static boolean DOCDEOD(Association aCtx,
                 String       aClass) throws Exception
   {
      if( aCtx.setupMethod("DOCDEOD") )
      {
         aCtx.putString(aClass, 10);
         return aCtx.invokeMethod(false);
      }

      return false;
   }

   public static boolean DOCDEGI(Association  aCtx,
                StringBuffer  aDesc,
                OInteger      iLen,
                OInteger      iFlag,
                OInteger      iLang) throws Exception
   {
      if( aCtx.setupMethod("DOCDEGI") )
      {
         if( aCtx.invokeMethod(false) )
         {
            aDesc.setLength(0);
            // The reply order is a description of width 80, a short length, one flag octet and a
            // short language value; docdef uses bit 0 of the flag for AutoId.
            aDesc.append(aCtx.getString(80));
            iLen.value = aCtx.getShort();
            iFlag.value = aCtx.getOctet();
            iLang.value = aCtx.getShort();
            return true;
         }
      }

      return false;
   }

   public static boolean DOCDEGF(Association aCtx,
                 byte          aIndication,
                 OInteger      iNRows,
                 OBoolean      bLastRow,
                 Vector        vDocInfo) throws Exception
   {
      docfield lDocInfo = new docfield();

      if( aCtx.setupMethod("DOCDEGF") )
      {
         // docdef sends 1 on its first call for a class and 0 on each later one.
         aCtx.putOctet(aIndication);
         if( aCtx.invokeMethod(false))
         {
            // The row count and last-row flag come first, and the loop decodes that many rows, so
            // a count of 0 or less appends nothing.
            iNRows.value   = aCtx.getInteger();
            bLastRow.value = aCtx.getBoolean();

            for( int i = 0 ; i < iNRows.value ; i += 1 )
            {
               // A new docfield is needed for each row because every row object is kept in the
               // vector.
               lDocInfo = new docfield();
               // Row wire order: two unsigned shorts, an integer length, then type, format and
               // decimals octets, then strings of widths 32, 32, 18 and 30.
               lDocInfo.Doc_Seq   = aCtx.getUshort();
               lDocInfo.Doc_Prnt  = aCtx.getUshort();
               lDocInfo.Doc_Len   = aCtx.getInteger();
               lDocInfo.Doc_Type  = aCtx.getOctet();
               lDocInfo.Doc_Fmt   = aCtx.getOctet();
               // Doc_Dec takes the signed octet widened to int, so values above 127 become
               // negative.
               lDocInfo.Doc_Dec   = aCtx.getOctet();
               // padding byte
               aCtx.getOctet();
               lDocInfo.Doc_TbNm.setLength(0);
               lDocInfo.Doc_TbNm.append(aCtx.getString(32));
               lDocInfo.Doc_FlNm.setLength(0);
               lDocInfo.Doc_FlNm.append(aCtx.getString(32));
               lDocInfo.Doc_Name.setLength(0);
               lDocInfo.Doc_Name.append(aCtx.getString(18));
               // Doc_Dsc is emptied, but the row carries no description to fill it.
               lDocInfo.Doc_Dsc.setLength(0);
               lDocInfo.Doc_XMLTag.setLength(0);
               lDocInfo.Doc_XMLTag.append(aCtx.getString(30));
               // Inserting at size() appends, so rows keep the server's order across repeated
               // calls.
               vDocInfo.insertElementAt(lDocInfo, vDocInfo.size());
            }

            return true;
         }
      }

      return false;
   }

   public static boolean DOCDECD(Association  aCtx) throws Exception
   {
      if( aCtx.setupMethod("DOCDECD") )
      {
         if( aCtx.invokeMethod(false) )
            return true;
      }

      return false;
   }

   public static boolean DOCDEDI(Association aCtx,
                 String       aId) throws Exception
   {
      if( aCtx.setupMethod("DOCDEDI") )
      {
         // The id uses width 26, as the DOCOB calls do.
         aCtx.putString(aId, 26);
         return aCtx.invokeMethod(false);
      }

      return false;
   }


   public static boolean DOCSSGI(Association aCtx, String aScript) throws Exception
   {
      if( aCtx.setupMethod("DOCSSGI") )
      {
         // The script name uses width 10, as in DOCSCEX.
         aCtx.putString(aScript, 10);
         return aCtx.invokeMethod(false);
      }

      return false;

   }

}
