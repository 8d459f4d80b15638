/*
 * Holds one field row of a document definition as filled by docstb.DOCDEGF, which reads Doc_Seq
 * and Doc_Prnt as unsigned shorts and leaves Doc_Id unset.
 */
package pririvel.doc;

public class docfield
{
   public StringBuffer  Doc_Id = new StringBuffer(0);
   public int      Doc_Seq = 0;
   public int      Doc_Prnt = 0;
   public byte     Doc_Type = 0;
   public byte     Doc_Fmt  = 0;
   public int      Doc_Len = 0;
   public int      Doc_Dec = 0;
   public StringBuffer  Doc_Dsc = new StringBuffer(0);
   public StringBuffer  Doc_TbNm = new StringBuffer(0);
   public StringBuffer  Doc_FlNm = new StringBuffer(0);
   public StringBuffer  Doc_Name = new StringBuffer(0);
   public StringBuffer  Doc_XMLTag = new StringBuffer(0);
}
