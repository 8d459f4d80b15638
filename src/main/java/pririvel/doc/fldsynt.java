/*
 * Turns a field path string into a stream of name and index tokens for fldread, using fldlex for
 * the characters and Status to decide what the next GetNext call reads. Each read consumes the
 * token and the separator after it, so the separator sets the state. A dot, comma or opening
 * bracket asks for more, and end of text moves to ST_TERMINATED. Initialize must be called before
 * GetNext, and the text of the current token is left in Token. Once terminated or in error,
 * GetNext keeps returning TOK_TP_NONE.
 */
package pririvel.doc;

class fldsynt {

   public static final int TOK_TP_NONE = 0;
   public static final int TOK_TP_NAME = 1;
   public static final int TOK_TP_IDX = 2;

   public static final int ST_WT_NAME = 1;
   public static final int ST_WT_IDX = 2;
   public static final int ST_TERMINATED = 3;
   public static final int ST_ERROR = 4;

   private fldlex fLex;
   public int Status;
   public int TokType;
   public StringBuffer Token;

   public fldsynt() {
      fLex = new fldlex();
      Status = ST_WT_NAME;
      TokType = TOK_TP_NONE;
      Token = new StringBuffer();
   }

   public void Initialize(String aText) {
      fLex.Initialize(aText);
      Status = ST_WT_NAME;
      TokType = TOK_TP_NONE;
      fLex.SkipBlanks();
   }

   private void SetError() {
      // Clearing Token and TokType means callers see no stale token after a failure.
      Token.setLength(0);
      TokType = TOK_TP_NONE;
      Status = ST_ERROR;
   }

   /**
    * A name may be followed only by end of text (0), a dot for another name, or an opening bracket
    * for an index; anything else is an error.
    */
   private int ReadName() {
      int lType;
      if (fLex.GetNext(false) != fldlex.TOK_TP_NAME)
         SetError();
      else {
         Token.setLength(0);
         Token.append(fLex.Token);
         lType = fLex.GetNext(false);
         switch (lType) {
         case fldlex.TOK_TP_NAME:
         case fldlex.TOK_TP_INTEGER:
         case fldlex.TOK_TP_CL_IDX:
         case fldlex.TOK_TP_COMMA:
         case fldlex.TOK_TP_BLANK:
            SetError();
            return TOK_TP_NONE;
         }
         TokType = TOK_TP_NAME;
         switch (lType) {
         case 0:
            Status = ST_TERMINATED;
            break;
         case fldlex.TOK_TP_DOT:
            Status = ST_WT_NAME;
            break;
         case fldlex.TOK_TP_OP_IDX:
            Status = ST_WT_IDX;
            break;
         }
         return TokType;
      }
      return TOK_TP_NONE;
   }

   /**
    * After an index, a comma asks for another index; a closing bracket ends the index and must
    * then be followed by end of text or a dot.
    */
   private int ReadIndex() {
      int lType;
      if (fLex.GetNext(true) != fldlex.TOK_TP_INTEGER)
         SetError();
      else {
         Token.setLength(0);
         Token.append(fLex.Token);
         lType = fLex.GetNext(true);
         switch (lType) {
         case 0:
         case fldlex.TOK_TP_NAME:
         case fldlex.TOK_TP_INTEGER:
         case fldlex.TOK_TP_OP_IDX:
         case fldlex.TOK_TP_DOT:
            SetError();
            return TOK_TP_NONE;
         }
         TokType = TOK_TP_IDX;
         switch (lType) {
         case fldlex.TOK_TP_CL_IDX:
            // The token after a closing bracket is consumed here too, so a following dot is
            // already used up when the next name is read.
            lType = fLex.GetNext(true);
            switch (lType) {
            case 0:
               Status = ST_TERMINATED;
               break;
            case fldlex.TOK_TP_DOT:
               Status = ST_WT_NAME;
               break;
            default:
               SetError();
               return TOK_TP_NONE;
            }
            break;
         // Example: in x[3,4].y, the comma after 3 keeps ST_WT_IDX, so the next call returns 4,
         // whose bracket and dot then switch back to names for y.
         case fldlex.TOK_TP_COMMA:
            Status = ST_WT_IDX;
            break;
         }
         return TokType;
      }
      return TOK_TP_NONE;
   }

   public int GetNext() {
      switch (Status) {
      case ST_ERROR:
      case ST_TERMINATED:
         return TOK_TP_NONE;
      case ST_WT_NAME:
         return ReadName();
      case ST_WT_IDX:
         return ReadIndex();
      }
      return TOK_TP_NONE;
   }

}
