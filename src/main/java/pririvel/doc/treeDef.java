package pririvel.doc;

import java.util.Vector;

public class treeDef {
  
  /**
   * Builds one definition per field in declaration order. Type 68 leaves the previous definition
   * in place, so that object is appended again; an unknown type stops the list early.
   */
  protected static Vector createListDocDef(docdef a_DocDef) {
    docDefObject aDocDef = null;
    docfield lDocfield = null;
    Vector aVecDocDef = new Vector();
    
    for (int i = 0; i < a_DocDef.FieldCount(); i++) {
      lDocfield = a_DocDef.Fields(i);
      String sName = lDocfield.Doc_Name.toString();
      switch (lDocfield.Doc_Type) {
        case 70 :
          aDocDef =
            new docFieldDef(sName,
                            lDocfield.Doc_Fmt,
                            lDocfield.Doc_Len,
                            lDocfield.Doc_Dec);
          aDocDef.fType = 70;
          break;
        case 82 :
          aDocDef = new docRecordDef(sName);
          aDocDef.fType = 82;
          break;
        case 83 :
          aDocDef = new docSequenceDef(false, sName, lDocfield.Doc_Len);
          aDocDef.fType = 83;
          break;
        case 86 :
          aDocDef = new docSequenceDef(true, sName, lDocfield.Doc_Len);
          aDocDef.fType = 86;
          break;
        case 68 :
          break;
        default :
          aDocDef = null;
          break;
      } // switch
      if (aDocDef == null)
        break;
      aDocDef.Name = sName;
      aVecDocDef.insertElementAt(aDocDef, aVecDocDef.size());
    }
    
    return aVecDocDef;
  } // method 	
  
  /**
   * Doc_Prnt is a one-based index into the flat list, and 0 means top level. It assumes the list
   * is as long as FieldCount; a shorter list from createListDocDef throws here.
   */
  public static docRecordDef makeTree(String sNameRec, docdef a_DocDef) {
    Vector aListDocDef = null;
    docRecordDef xDocRecordDef = new docRecordDef(sNameRec);
    docfield lDocfield = new docfield();
    docDefObject aDocDef = null;
    
    aListDocDef = createListDocDef(a_DocDef);
    docDefObject aDocDefAux = null;
    for (int i = 0; i < a_DocDef.FieldCount(); i++) {
      lDocfield = a_DocDef.Fields(i);
      aDocDef = (docDefObject) aListDocDef.elementAt(i);
      
      if (lDocfield.Doc_Prnt == 0) {
        xDocRecordDef.AddField(aDocDef);
      } else {
        aDocDefAux = (docDefObject) aListDocDef.elementAt(lDocfield.Doc_Prnt - 1);
        // A leaf parent, or a sequence or vector already holding an element, ends the build and
        // returns the tree built so far.
        if(aDocDefAux.fType == 70) return xDocRecordDef; // no puede ser padre de nadie.
        if ((aDocDefAux.fType == 83) || (aDocDefAux.fType == 86)) {
            docSequenceDef aDocDefAux1 = (docSequenceDef)aDocDefAux;
            if(aDocDefAux1.Field != null) return xDocRecordDef;
            aDocDefAux1.Field = aDocDef;
        }
        if(aDocDefAux.fType == 82) {
            docRecordDef aDocDefAux2 = (docRecordDef)aDocDefAux;
            aDocDefAux2.AddField(aDocDef);
        }
      }
    }
      
    
    return xDocRecordDef;
  }





} // class //
