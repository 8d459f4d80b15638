/*
 * Splits a field path such as Items[2].Name into tokens, one per call. Initialize loads the text
 * and rewinds the cursor. Each GetNext classifies the character at the cursor, consumes a whole
 * token, copies it into Token and returns its TOK_TP code, or 0 at the end of the text. For the
 * example the codes are name, open index, integer, close index, dot, name, then 0.
 */
package pririvel.doc;

class fldlex
{
   // Character types
   private static final int     CHAR_TP_ALPHA      = 1;        // Normal alphanumeric character
   private static final int     CHAR_TP_DIGIT      = 2;        // Digit
   private static final int     CHAR_TP_OP_IDX     = 3;        // Open Index
   private static final int     CHAR_TP_CL_IDX     = 4;        // Close Index
   private static final int     CHAR_TP_COMMA      = 5;        // Comma
   private static final int     CHAR_TP_DOT        = 6;        // Dot
   private static final int     CHAR_TP_BLANK      = 7;        // Blank

   // Token Type
   public static final int      TOK_TP_NAME        = 1;        // Name token
   public static final int      TOK_TP_INTEGER     = 2;        // Integer literal
   public static final int      TOK_TP_OP_IDX      = 3;        // Open Index Token
   public static final int      TOK_TP_CL_IDX      = 4;        // Close Index
   public static final int      TOK_TP_COMMA       = 5;        // Comma
   public static final int      TOK_TP_DOT         = 6;        // Dot
   public static final int      TOK_TP_BLANK       = 7;        // Blank


   private StringBuffer         fText = new StringBuffer();            // Text being parsed
   private int                  fPos= 0;                               // Current position

   public StringBuffer          Token                = new StringBuffer();     // Token

   public void Initialize(String aText)
   {
      fText.setLength(0);
      fText.append(aText);
      fPos = 0;
   }


   /**
    * Only the five punctuation characters are special; any Character.isDigit character is a digit,
    * and everything else, including tabs and other symbols, counts as alphanumeric.
    */
   private int GetCharType(char aChar)
   {
      switch( aChar )
      {
         case '[':
           {
              return CHAR_TP_OP_IDX;
           }
         case ']':
           {
              return CHAR_TP_CL_IDX;
           }
         case '.':
           {
              return CHAR_TP_DOT;
           }
         case ',':
           {
              return CHAR_TP_COMMA;
           }
         case ' ':
           {
              return CHAR_TP_BLANK;
           }
         default:
           {
             if( Character.isDigit(aChar) )
               return CHAR_TP_DIGIT;
             else
               return CHAR_TP_ALPHA;
           }
      }
   }

   public void SkipBlanks()
   {
      // Stops at the end of the text, so fPos never passes fText.length().
      while( fPos < fText.length()  &&
             (GetCharType(fText.charAt(fPos)) == CHAR_TP_BLANK) )
      {
         fPos++;
      }
   }


   public int GetNext(boolean aSkipBlanks)
   {
      char        lChar;
      int         lCharType;

      if( aSkipBlanks )
      {
         SkipBlanks();
      }

      // The end check comes before Token is cleared, so a 0 return leaves the previous token in
      // Token.
      if( fPos >= fText.length() )
      {
         return 0;
      }

      lChar = fText.charAt(fPos);

      lCharType = GetCharType(lChar);
      Token.setLength(0);
      switch(lCharType)
      {
         case CHAR_TP_BLANK:
           {
              // A run of blanks yields one BLANK token holding a single space; SkipBlanks starts
              // at the current position and consumes the whole run.
              Token.append(lChar);
              SkipBlanks();
              return TOK_TP_BLANK;
           }
         case CHAR_TP_ALPHA:
           {
              // A name starts with a non-digit and may go on with digits, so a1b is one name.
              while( (lCharType == CHAR_TP_ALPHA)  ||
                  (lCharType == CHAR_TP_DIGIT) )
              {
                Token.append(lChar);
                fPos++;
                if( fPos >= fText.length() )
                   break;
                lChar = fText.charAt(fPos);
                lCharType = GetCharType(lChar);
              }
              return TOK_TP_NAME;
           }
         case CHAR_TP_DIGIT:
           {
              // An integer stops at the first non-digit, so 12ab gives INTEGER 12 followed by NAME
              // ab.
              while( lCharType == CHAR_TP_DIGIT )
              {
                Token.append(lChar);
                fPos++;
                if( fPos >= fText.length() )
                   break;
                lChar = fText.charAt(fPos);
                lCharType = GetCharType(lChar);
              }
              return TOK_TP_INTEGER;
           }
         default:
           {
              // The remaining types are one-character tokens, each consumed on its own.
              Token.append(lChar);
              fPos++;
              switch(lCharType)
              {
                 case CHAR_TP_OP_IDX:
                   return TOK_TP_OP_IDX;
                 case CHAR_TP_CL_IDX:
                   return TOK_TP_CL_IDX;
                 case CHAR_TP_COMMA:
                   return TOK_TP_COMMA;
                 case CHAR_TP_DOT:
                   return TOK_TP_DOT;
              }
              return 0;
           }
      }
   }
}
