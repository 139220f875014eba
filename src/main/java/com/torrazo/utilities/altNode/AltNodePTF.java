package com.torrazo.utilities.altNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

/** An object of this class reads a parameter file into an AltNode tree.

   A PTF is formed by one or more assignments and sections.  An assignment
   has the form "key = value;".
   A key starts with a letter, digit, '$', '_' or '.'.
   A value is a dequoted and trimmed string of characters.
   A value can be put in quotes, escaping inner double quotes with a
   back-slash (\). In addition, value can be empty.

   Sections contain assignments, other sections and comments (see
   AltNode for the internal form of comments).  A section must have
   the form "key value {", where value follows one space after key.  The
   section is terminated by "}".  An AltNode tree is a
   section without a beginning key and value.

   For example, the following has one assignment ("a = b;") and one
   section containing the assignment "c = d;":

      a = b;
      card "card 0" {
        c = d;
      }
*/

public class AltNodePTF
{
   //---Internal data----------------------
   private String filenameOrURL;
   private AltNode theNode = null;
   private BufferedReader bufferedReader;

   private String errorString;  // set when parsing fails

   private int lineNumber;
   private int linePosition;

   private String unit;  // the accumulated lexical unit

   private int thisChar;
   private int lastChar;
   //-------------------------------------------

   //--Constant data---------------------------
   private static final int ANPparseInit          = 0; // state values
   private static final int ANPparseChars         = 1;
   private static final int ANPparseComment       = 2;

   private static final String eol =         System.getProperty("line.separator");
   private static final int indentness = 3;
   //--Static methods-----------------------------------------------------------------

   public static AltNode ptfFromFileOrURL( String filenameOrURL )
      throws AltNodeException
   {
      BufferedReader br = null;

      if( filenameOrURL.startsWith( "http://" ) ) {
         try{
            InputStream is = new URL( filenameOrURL ).openStream();
            br = new BufferedReader( new InputStreamReader( is ) );
         } catch ( IOException e ) {
            throw new AltNodeException( e.toString() );
         }
      } else {
         File aFile = new File( filenameOrURL );
         if( aFile.exists() ) {
            try{
               FileReader fr = new FileReader( aFile );
               br = new BufferedReader( fr );
            } catch ( FileNotFoundException e ) {
               throw new AltNodeException( e.getMessage() );
            }
         } else 
            throw new AltNodeException( "not found: " + filenameOrURL );
      }

      return ptfFromBufferedReader( br, filenameOrURL );
  }

   public static AltNode ptfFromString( String str )
      throws AltNodeException
   {
      if( str == null )
         throw new AltNodeException( "cannot parse null string" );

      StringReader sr = new StringReader( str );
      return  ptfFromBufferedReader( new BufferedReader( sr ), "(in-memory string)");
   }

   public static AltNode ptfFromBufferedReader( BufferedReader bufferedReader, String filenameOrURL ) 
      throws AltNodeException 
   {
      AltNodePTF ptf = new AltNodePTF( bufferedReader, filenameOrURL );
      AltNode node = ptf.readPTF();

      if( node == null )
         throw new AltNodeException( ptf.getErrorString() );

      return node;
   }

   //--Constructor------------------------------------------------

   public AltNodePTF( BufferedReader bufferedReader, String filenameOrURL )
   {
      this.filenameOrURL = filenameOrURL;
      this.bufferedReader = bufferedReader;
      this.errorString = "";
   }

   //--The API----------------------------------------------------

   public AltNode getAltNode() { return theNode; }
   public String getErrorString() {  return errorString; }

   public AltNode readPTF()
   {
      try {
         lineNumber = 1;
         linePosition = 0;
         thisChar = 0;
         lastChar = 0;

         // kind 4: file node
         if( theNode == null )
            theNode = new AltNode( "ptf", filenameOrURL, AltNode.ANfile ); 
         else {
            theNode.setKey( "ptf" ); 
            theNode.setValue ( filenameOrURL );
            theNode.setKind( AltNode.ANfile );
            theNode.removeChildren();
         }

         // The top level accepts end of input as its end; nested sections must see a closing
         // brace.
         parseOneSection( theNode, true );

      } catch ( Exception e ) {
         errorString = e.getMessage();

         return null;
      } finally {
         try {
            bufferedReader.close( );
         } catch( IOException e ) { 
         /* bufferedReader.close could possibly throw an IOException.
            But if it does, so what? */
         }
      }
      return theNode;
   }

   private void parseOneSection( AltNode parentNode, boolean topLevel )
      throws AltNodeException
   {
      int initialLineNumber = lineNumber;
      int initialLinePosition = linePosition;

      int state            = ANPparseInit;
      boolean inAssignment = false;
      boolean inQuote      = false;
      boolean afterQuote   = false;

      boolean backslashess = false;  // are we reading a backslash-escaped char?

      String comment = "";

      unit = "";

      while( true ) {

         int inputInteger = 0;

         try {
            inputInteger = readNextChar(); // might throw an IOException
         } catch( IOException e ) {
            reportError( e.toString() );  
         }

         // End of input ends the loop except inside a comment, so a comment on the last line
         // without a newline still becomes a node, after which the comment state switches back and
         // the next read of -1 ends the loop.
         if( ( inputInteger == -1 ) && ( state != ANPparseComment ) )
            break;

         char currentChar = (char) inputInteger;

         boolean isWhitespace    = Character.isWhitespace( currentChar );
         boolean isValidAssyChar = 
            (  Character.isLetterOrDigit( currentChar ) ||
            ( currentChar == '$') || ( currentChar == '_') || ( currentChar == '.') );

         switch( state ) {
         case ANPparseInit:   
            {
               inQuote     = false;
               afterQuote  = false;
               backslashess = false;
               inAssignment = false;
               unit = "";

               state = ANPparseChars;
            }  /* and continue */
         // Falls through from ANPparseInit on purpose, so the character that triggered the reset
         // is handled as the first character of the new unit.
         case ANPparseChars:
            // Paragraph:
            // This code takes care of quotes.
            //---------------------------------------------------------------------
            {
               // A backslash only sets the flag; the next character is taken literally and never
               // opens or closes a quote or acts as a delimiter.
               if( ! backslashess ) {
                  if( currentChar == '\\' )
                     backslashess = true;
                  else if( currentChar == '\"' ) {
                     // Closing quote sets afterQuote, so any further quote before the semicolon is
                     // an error: "a = "x""y";" fails.
                     if( afterQuote )
                     reportError( "Expecting semicolon after assignment value or backslash-escaped double-quote" ); 

                     if( inQuote )
                        afterQuote = true;

                     inQuote = inQuote ? false : true;
                  }

                  // Braces, semicolons, equals and '#' inside quotes are ordinary characters of
                  // the unit.
                  if( ! inQuote ) {
                     // Paragraph:
                     // This code processes all possible state transitions.
                     //---------------------------------------------------------------------
                     if( currentChar == '{' ) { // section containing zero or more assignments
                        if( inAssignment )
                           reportError( "Section begins inside of assignment" ); 

                        // The section header is split at the first space only, so in card "card 0"
                        // the key is card and the value is "card 0" before dequoting; with no
                        // space the value is empty.
                        unit =               unit.trim();

                        int spacer =         unit.indexOf( ' ' );

                        String quoteKey, quoteValue;

                        if( spacer != -1 ) {
                           quoteKey =        unit.substring(0, spacer );
                           quoteValue =      unit.substring(spacer + 1, unit.length() );
                        }
                        else {
                           quoteKey = unit;
                           quoteValue = "";
                        }

                        String key =         trimAndDequote( quoteKey );
                        String value =       trimAndDequote( quoteValue );

                        AltNode newSection = new AltNode( key, value, AltNode.ANsection ); // section node

                        parentNode.addChild( newSection );

                        // The child section reads from the same reader until its own '}' returns,
                        // then this loop carries on at the following character.
                        parseOneSection ( newSection, false );

                        state = ANPparseInit;
                     } // "}"
                     else if( currentChar == '}' ) {
                        if( inAssignment )
                           reportError( "End-of-section before end-of-assignment" ); 

                        // A '}' at the top level has no matching '{', so it is reported instead of
                        // ending the file early.
                        if( topLevel )
                           reportError( "Extra brace at " + lineNumber + ":" + linePosition );
                        return;
                     } // ";"
                     else if( currentChar == ';' ) {
                        unit =               unit.trim();
                        // Split at the first '=' only; "a = b" gives key a and value b, and "a;"
                        // gives key a with an empty value.
                        int equalsPlace =    unit.indexOf( '=' );

                        String quoteKey, quoteValue;

                        if( equalsPlace != -1 ) {
                           quoteKey =        unit.substring(0, equalsPlace );
                           quoteValue =      unit.substring(equalsPlace + 1);
                        }
                        else {
                           quoteKey = unit;
                           quoteValue = "";
                        }

                        String key =         trimAndDequote ( quoteKey );
                        String value =       trimAndDequote ( quoteValue );

                        parentNode.addChild( new AltNode( key, value, AltNode.ANassignment ) ); // assignment node
                        state = ANPparseInit;
                     } // = (assignment), # (comment)
                     else if( currentChar == '=' ) { // unquoted equals
                        if( inAssignment ) {
                           // The second '=' is appended only so the error message shows the unit
                           // it occurred in.
                           unit = unit + currentChar;
                           reportError( "Second equals (=) in assignment; possible missing semicolon" ); 
                        }

                        // Guards "= b;" with no name, since whitespace before a unit is never
                        // stored.
                        if( unit.length() == 0 )
                           reportError( "Missing assignment-name" ); 

                        inAssignment = true;
                     } 
                     else if( currentChar == '#' ) { // comment
                        // The '#' and everything up to the line end go into the comment text, not
                        // the unit.
                        state                = ANPparseComment;
                        comment          = "";
                     }
                     // End Paragraph.
                     //---------------------------------------------------------------------
                  }
               } else {
                  // A backslash kept in front of any character other than a quote or backslash, so
                  // "\n" stays two characters while "\"" and "\\" lose the escape.
                  backslashess = false;
                  if( ( currentChar != '\"' ) && ( currentChar != '\\' ) )
                     unit = unit + '\\';
               }

               /* Paragraph:
               This code accumulates a token and discards insignificant whitespace.

               Whitespace outside quotes at the beginning of a unit is dropped;
               the first character of a unit must be a letter, digit, '$', '_' or '.'.
               */
               //---------------------------------------------------------------------
               if( !backslashess && state == ANPparseChars ) {

                  // Leading unquoted whitespace is skipped by breaking out of the switch; the
                  // first stored character must be a letter, digit, '$', '_' or '.' unless it is
                  // inside quotes.
                  if( unit.length() == 0 ) {
                     if( inQuote || (! isWhitespace ) ) {
                        if( ! isValidAssyChar )

                        reportError( "Invalid or unexpected character '" + currentChar + "'" ); 
                     }
                     else
                        break;
                  }

                  unit = unit + currentChar;
               } 
            }
            break;
            // End Paragraph.
            //---------------------------------------------------------------------
         case ANPparseComment:
            /* Paragraph:
            This code accumulates a comment.
            */
            //---------------------------------------------------------------------
            if( ( inputInteger != -1 ) && ( ! isEOLCharacter( currentChar ) ) ) {
               comment = comment + currentChar;
            } else {

               // A comment node has a null key and the text after '#' as its value; it ends at CR,
               // LF or end of input.
               parentNode.addChild( new AltNode( null, comment, AltNode.ANcomment ) ); // comment node

               state = ANPparseChars;
            }
            break;
            // End Paragraph.
            //---------------------------------------------------------------------
         } // end switch
      } // end while

      /* Paragraph:
      This code tests for certain syntax errors.
      */
      //---------------------------------------------------------------------
      if( state == ANPparseChars )
      {
         // An open quote at end of input means the remaining text was all swallowed into one unit.
         if( inQuote )
            reportError( "Unterminated quote" );
         else if( topLevel && unit.trim().length() > 0 )
            reportError( "Expecting semicolon at end of input" );
      }

      // A nested call reaches here only when input ran out before its '}', so the error points at
      // where that section began.
      if( ! topLevel )
         reportError( "Unterminated brace at " + initialLineNumber + ":" +
         initialLinePosition);

      // End Paragraph.
      //---------------------------------------------------------------------
   }  

   private void reportError( String theError )
      throws AltNodeException
   {
      errorString =
         "[file \"" + filenameOrURL 
         + "\" line " + lineNumber
         + " column " +  linePosition
         + "] \"";

      // The message quotes the last two characters read; a zero code means no character was read
      // yet and is left out.
      if( lastChar != 0 )
         errorString += (char ) lastChar;

      if( thisChar != 0 )
         errorString += (char ) thisChar;

      errorString += "\" " + theError;

      throw new AltNodeException( errorString );
   }

   //--Static helper methods for readPTF--------------------------

   private static boolean isEOLCharacter( char c )
   {
      return (( c == '\n' ) || ( c == '\r' ));
   }

   /**
    * Removes one pair of surrounding quotes only when both ends have one; escaped quotes inside
    * were already resolved during reading.
    */
   private static String trimAndDequote( String input )
   {
      int nameLength;
      
      String key   = input.trim();
      nameLength =   key.length();

      if(    ( nameLength >= 2 ) 
         && ( key.charAt( 0 ) == '\"' ) 
         && ( key.charAt( nameLength - 1 ) == '\"' ) ) {
         key = key.substring( 1, nameLength - 1 );
      }

      return key;
   }

   private int readNextChar()
      throws IOException
   {  
      /* A line ends at a carriage return or a line-feed.  A line-feed
         directly after a carriage return belongs to the same line end,
         so a CRLF counts as a single new line.
      */
      lastChar = thisChar;
      thisChar = bufferedReader.read();
      char currentChar = (char) thisChar;

      linePosition++;

      if( isEOLCharacter( currentChar ) ) {

         // CR (13) followed by LF counts as one line end, so CRLF files number lines like LF
         // files.
         if( ! ( ( currentChar == '\n' ) && ( lastChar == 13 ) ) ) {

            lineNumber++; 
            linePosition = 0;
         }
      }
      return thisChar;
   }  

   //--Quote a value--------------------------------------------------------------------

   private static String quote( String s )
   {
      if( s == null )
         s = "";

      StringBuffer qBuffer  = new StringBuffer();

      int len = s.length();
      for( int i = 0; i < len; i++ ) {
         char c = s.charAt( i );
         // Escapes quotes and backslashes so the reader's backslash handling gives the same value
         // back.
         if( ( c == '"' ) || ( c == '\\' ) )
            qBuffer.append( '\\' );

         qBuffer.append( c );
      }

      return "\"" + qBuffer.toString() + "\"";
   }

   //--Write a tree or text value-------------------------------------------------------------

   public static String toPTFString( AltNode tree ) 
   {
      StringBuffer buffer = new StringBuffer( );

      toPTFString( tree, buffer, 0 );

      return buffer.toString();
   }


   public static void appendln( StringBuffer buffer, int depth, String s )
   {
      for( ; depth > 0; -- depth )
           buffer.append( " " );

      buffer.append( s + eol );
   }

   private static void toPTFString( AltNode T, StringBuffer buffer, int depth )
   {
      int  kind =  T.getKind();
      String key =T.getKey();
      String value =T.getValue();

      boolean withChildren = false;
      boolean newlineAfter = false;

      switch ( kind ) {
      case AltNode.ANcomment: // comment
         {
            appendln( buffer, depth, "#" + value );
            break;
         }
      case AltNode.ANassignment: // assignment
         {
            // Assignment values are always written quoted; keys are written as they are.
            appendln( buffer, depth, key + " = " + quote( value ) + ";" );
            break;
         }
      case AltNode.ANfile: // file
         {
            // A file node writes only its children, without braces or indentation.
            withChildren = true;
            break;
         }	
      case AltNode.ANsection: // section
         {
            withChildren = true;
            newlineAfter = true;
            // The section value follows one space; the reader splits the header at the first space
            // only, so spaces need no quotes, but a value holding a character that the reader takes
            // as syntax is quoted.
            appendln( buffer, depth, key + " " + ( value.matches( "[^;=#{}\"\\\\]*" ) ? value : quote( value ) ) );
            break;
         }
      }

      if( newlineAfter ) {
         appendln( buffer, depth, "{" );
         depth += indentness;
      }

      if( withChildren ) {
         int iuplim =  T.getChildCount( );  

         for( int i = 0; i < iuplim; ++i ) 
            toPTFString( T.getChild( i ), buffer, depth );

      }

      if( newlineAfter ) {

         depth -= indentness;
         appendln( buffer, depth, "}" );

      }
   }

   //--Write a file--------------------------------------------------------------------
   private static String writeFile( File fn, String outString )
   {
      String ret = "";
      try( BufferedWriter bw =       new BufferedWriter( new FileWriter( fn ) ) ) {
         bw.write( outString, 0, outString.length() );
      } catch( Exception e ) {
         ret = e.toString();
      }
      return ret; 
   }


   public static String toPTFFile( AltNode ftree )
   {
         // Returns an empty string on success or the exception text from writing.
         String ret = "";
      String outString = toPTFString( ftree );

      // The string is built before the kind check, and the output file name is the file node's
      // value.
      if( ftree.getKind() != AltNode.ANfile ) 
         throw new Error( "Tried to write nonfile AltNode" );
      else {
         String filename =               ftree.getValue();
         ret =                           writeFile( new File( filename ), outString );
      }
      return ret;
   }
}
