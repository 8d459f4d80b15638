/*
 * Resolves a field path such as a.b[2] against a record definition tree and returns the position
 * of each step, or null if the path does not fit the tree. An fldsynt parser supplies the tokens,
 * and __ReadObject dispatches on each definition's type. The record, sequence and field readers
 * recurse through it, and each writes one slot of the shared result array through the shared
 * OInteger cursor. Record steps store a 1-based field position, sequence steps store the index as
 * written, and unused slots are set to -1.
 */
package pririvel.doc;

import pririvel.util.OInteger;

public class fldread {

   public static final int MAX_FIELD_LEVEL = 10;

   /**
    * Matching ignores case, and a sequence or vector also matches when its element does, recursing
    * through nested sequences, so a field holding a sequence can be found by the element's name.
    */
   private static boolean __ValidateName(docDefObject aObj,String aName) {
      int lType;
      if (aObj.Name.toLowerCase().compareTo(aName.toLowerCase()) == 0)
         return true;
      lType = aObj.GetType();
      // only sequences and vectors pass the name on to their element
      if ((lType != docDefObject.dotpSEQ) && (lType != docdef.TYPE_VECTOR))
         return false;
      return __ValidateName(((docSequenceDef) aObj).Field,aName);
   }

   private static int __FindRecordField(docRecordDef aRec,String aField) {
      int i;
      for (i = 0; i < aRec.GetCount(); i++)
         if (__ValidateName(aRec.GetField(i),aField))
            return i;
      return -1;
   }

   /**
    * A leaf field, a record, a sequence or a vector; any other type fails the whole path.
    */
   private static boolean __ReadObject(docDefObject aDef,fldsynt aSynt,int[] aIdx,OInteger aPos) {
      switch (aDef.GetType()) {
      case docDefObject.dotpFIELD:
         return __ReadField(aSynt);
      case docDefObject.dotpRECORD:
         return __ReadRecord((docRecordDef)aDef,aSynt,aIdx,aPos);
      case docdef.TYPE_VECTOR:
      case docDefObject.dotpSEQ:
         return __ReadSequence((docSequenceDef)aDef,aSynt,aIdx,aPos);
      }
      return false;
   }

   private static boolean __ReadRecord(docRecordDef aDef,fldsynt aSynt,int[] aIdx,OInteger aPos) {
      int lIdx;
      switch (aSynt.GetNext()) {
      case fldsynt.TOK_TP_NONE:
         if (aSynt.Status == fldsynt.ST_TERMINATED)
            return true;
         else
            return false;
      case fldsynt.TOK_TP_NAME:
         lIdx = __FindRecordField(aDef,aSynt.Token.toString());
         if ((lIdx < 0) || (lIdx >= aDef.GetCount()))
            return false;
         else {
            // The position is stored plus one, so the first field of a record is 1.
            aIdx[aPos.value++] = lIdx + 1;
            return __ReadObject(aDef.GetField(lIdx),aSynt,aIdx,aPos);
         }
      }
      return false;
   }

   private static boolean __ReadField(fldsynt aSynt) {
      if ((aSynt.GetNext() == fldsynt.TOK_TP_NONE) &&
    (aSynt.Status == fldsynt.ST_TERMINATED))
         return true;
      else
         return false;
   }

   private static boolean __ReadSequence(docSequenceDef aDef,fldsynt aSynt,int[] aIdx,OInteger aPos) {
      switch (aSynt.GetNext()) {
      case fldsynt.TOK_TP_NONE:
         if (aSynt.Status == fldsynt.ST_TERMINATED)
            return true;
         else
            return false;
      case fldsynt.TOK_TP_NAME:
         return false;
      case fldsynt.TOK_TP_IDX:
         // The index is kept as written, not shifted; after a comma, as in [1,2], the parser
         // returns another index, so the element must itself be a sequence or vector.
         aIdx[aPos.value++] = Integer.parseInt(aSynt.Token.toString());
         return __ReadObject(aDef.Field,aSynt,aIdx,aPos);
      }
      return false;
   }

   public static int[] ReadField(docRecordDef aDocDef,String aFieldName) {
      int[] lResult;
      fldsynt lSynt;
      OInteger lPos;
      lPos = new OInteger(0);
      lResult = new int[MAX_FIELD_LEVEL + 1];
      lSynt = new fldsynt();
      lSynt.Initialize(aFieldName);
      // Example: for a.b[2], where a is field 0 and a record, and b is its field 3 and a sequence
      // of fields, the result is 1, 4, 2 and then -1 in every remaining slot.
      if (__ReadObject(aDocDef,lSynt,lResult,lPos))
         for (int i = lPos.value; i < (MAX_FIELD_LEVEL + 1); i++)
            lResult[i] = -1;
      else
         lResult = null;
      return lResult;
   }
}
