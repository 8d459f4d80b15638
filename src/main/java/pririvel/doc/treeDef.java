package pririvel.doc;

import java.util.Vector;

public class treeDef {
  
  /**
   * Builds one definition per field in declaration order. A sub-document leaves the previous
   * definition in place, so that object is appended again; an unknown type stops the list early.
   */
  protected static Vector createListDocDef(docdef aDocDef) {
    docDefObject lDocDef = null;
    docfield lDocfield = null;
    Vector lVecDocDef = new Vector();
    
    for (int i = 0; i < aDocDef.FieldCount(); i++) {
      lDocfield = aDocDef.Fields(i);
      String lName = lDocfield.Doc_Name.toString();
      switch (lDocfield.Doc_Type) {
        case docdef.TYPE_FIELD :
          lDocDef =
            new docFieldDef(lName,
                            lDocfield.Doc_Fmt,
                            lDocfield.Doc_Len,
                            lDocfield.Doc_Dec);
          lDocDef.fType = docDefObject.dotpFIELD;
          break;
        case docdef.TYPE_RECORD :
          lDocDef = new docRecordDef(lName);
          lDocDef.fType = docDefObject.dotpRECORD;
          break;
        case docdef.TYPE_SEQUENCE :
          lDocDef = new docSequenceDef(false, lName, lDocfield.Doc_Len);
          lDocDef.fType = docDefObject.dotpSEQ;
          break;
        case docdef.TYPE_VECTOR :
          lDocDef = new docSequenceDef(true, lName, lDocfield.Doc_Len);
          lDocDef.fType = docdef.TYPE_VECTOR;
          break;
        case docdef.TYPE_SUB_DOCUMENT :
          break;
        default :
          lDocDef = null;
          break;
      } // switch
      if (lDocDef == null)
        break;
      lDocDef.Name = lName;
      lVecDocDef.insertElementAt(lDocDef, lVecDocDef.size());
    }
    
    return lVecDocDef;
  } // method 	
  
  /**
   * Doc_Prnt is a one-based index into the flat list, and 0 means top level. It assumes the list
   * is as long as FieldCount; a shorter list from createListDocDef throws here.
   */
  public static docRecordDef makeTree(String aNameRec, docdef aDocDef) {
    Vector lListDocDef = null;
    docRecordDef lDocRecordDef = new docRecordDef(aNameRec);
    docfield lDocfield = new docfield();
    docDefObject lDocDef = null;
    
    lListDocDef = createListDocDef(aDocDef);
    docDefObject lParentDef = null;
    for (int i = 0; i < aDocDef.FieldCount(); i++) {
      lDocfield = aDocDef.Fields(i);
      lDocDef = (docDefObject) lListDocDef.elementAt(i);
      
      if (lDocfield.Doc_Prnt == 0) {
        lDocRecordDef.AddField(lDocDef);
      } else {
        lParentDef = (docDefObject) lListDocDef.elementAt(lDocfield.Doc_Prnt - 1);
        // A leaf parent, or a sequence or vector already holding an element, ends the build and
        // returns the tree built so far.
        if(lParentDef.fType == docDefObject.dotpFIELD) return lDocRecordDef; // no puede ser padre de nadie.
        if ((lParentDef.fType == docDefObject.dotpSEQ) || (lParentDef.fType == docdef.TYPE_VECTOR)) {
            docSequenceDef lSequenceDef = (docSequenceDef)lParentDef;
            if(lSequenceDef.Field != null) return lDocRecordDef;
            lSequenceDef.Field = lDocDef;
        }
        if(lParentDef.fType == docDefObject.dotpRECORD) {
            docRecordDef lRecordDef = (docRecordDef)lParentDef;
            lRecordDef.AddField(lDocDef);
        }
      }
    }
      
    
    return lDocRecordDef;
  }





} // class //
