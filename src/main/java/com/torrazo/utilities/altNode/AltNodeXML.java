package com.torrazo.utilities.altNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** AltNodeXML contains static methods for reading XML files
   and strings into AltNode trees and for converting trees to XML strings. */

public class AltNodeXML
{
   private AltNode theNode  =  null;   // the node tree that is constructed

   private String filenameOrURL; 
   private InputStream inputStream;

   private String errorString; 

   //T-constants ----------------------------

   private static final String eol =         System.getProperty("line.separator");

   /**
    * Spaces added per nesting level when writing; comment bodies are also indented by this much
    * beyond their markers.
    */
   static final int indentness = 2;  

   /**
    * SAX callback handler. Each startElement opens a section through the builder and each
    * endElement closes one, so the builder's nesting follows the element nesting of the input.
    */
   static private class AltNodeXMLParser extends DefaultHandler 
   {
      AltNode.Builder builder; 
      InputStream inputStream;

      private final AltNodeXML owner;

      public AltNodeXMLParser( AltNodeXML parent, AltNode.Builder  b, InputStream is)
      {
         owner             =  parent;
         builder =            b;
         inputStream =        is;
      }

      public void parse() throws AltNodeException
      {
         try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // no external entities or DTDs are fetched
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            SAXParser saxparser = 
               factory.newSAXParser();
            // Reads the whole stream, calling back startElement, characters and endElement on this
            // handler as elements and text are met.
            saxparser.parse( inputStream, this );
         } catch( Exception e ) {
            // Any failure, including malformed XML, is rethrown as AltNodeException with its
            // message tagged " (XML)".
            throw new AltNodeException( e.getMessage() + " (XML)" );
         }
      }

      public void startElement( String namespaceURI, String sName, String qName, Attributes attrs ) 
      {
         // The qualified name, prefix included, becomes the section key; the value starts null and
         // is set only if a "__value" attribute is present.
         AltNode section = builder.beginSection( qName, null );

         for( int i = 0; i < attrs.getLength(); ++i ) {
            String key =    attrs.getQName(i);
            String value =  attrs.getValue(i);
            // "__value" is the attribute toXMLString writes for a section's value, so reading it
            // back restores that value instead of adding an assignment.
            if( key.equals( "__value" ) )
               section.setValue( value );
            else 
               builder.addAssignment( key, value );
         }
      } 

      public void characters(char[] ch,
         int start, int length)
      {
        String value =    new String( ch, start, length );
        // Drops whitespace-only chunks such as the indentation between elements; every other chunk
        // is passed to the builder as delivered, untrimmed.
        if( value.matches( "^\\s*$" ) )
           return;

        builder.addXMLText( value );
      }

      public void endElement( java.lang.String uri,
         java.lang.String localName,
         java.lang.String qName) 
      {
         builder.endSection();
      }
   }

   //--Constructors-----------------------------------------------------

   private AltNodeXML( InputStream inStream, String s )
   {
      filenameOrURL = s;
      inputStream = inStream;
      errorString = "";
   }

   //--Static functions-----------------------------------------------------

   public static AltNode xmlFromFileOrURL( String filenameOrURL )
      throws AltNodeException
   {
      InputStream is = null;

      if( filenameOrURL.startsWith( "http://" ) ) {
         try {
            is = new URL( filenameOrURL ).openStream();
         } catch( IOException e ) {
            throw new AltNodeException( e.toString() );
         }
      } else {
         File f = new File( filenameOrURL ); 
         // Checked before opening so that a missing file gives this message rather than the
         // stream's exception text.
         if( ! f.exists() )
            throw new AltNodeException( filenameOrURL + " does not exist" );

         try {
            is =
            new FileInputStream( f );
         } catch( FileNotFoundException e ) {
            throw new AltNodeException( e.getMessage() );
         }
      }

      return xmlFromInputStream( is, filenameOrURL );
   }

   public static AltNode xmlFromString( String xmlString )
      throws AltNodeException
   {
      // The parser reads the bytes as UTF-8, its default.
      byte[] bytes =  xmlString.getBytes( StandardCharsets.UTF_8 );

      ByteArrayInputStream bais =
         new ByteArrayInputStream( bytes );

      // The label stands in the root node's value and in error messages, since there is no file
      // name.
      return xmlFromInputStream( bais, "(in-memory string)" );
   }

   public static AltNode xmlFromInputStream( InputStream is, String filenameOrURL )
   throws AltNodeException 
   {
      AltNodeXML xml = new AltNodeXML( is, filenameOrURL );
      AltNode node = xml.readXML();

      if( node == null )
         throw new AltNodeException( xml.getErrorString() );

      return node;
   }

   public static String toXMLString( AltNode T )
   {
      StringBuffer buffer = new StringBuffer( );

      toXMLString( T, buffer, 0 );

      return buffer.toString();
   }
   // --Private methods--------------------------------

   private String getErrorString() { return errorString; }

   // --readXML
   private AltNode readXML( ) throws AltNodeException
   {
      // A fresh root is built on every read; its key is "xml" and its value is the source name.
      theNode =          new AltNode( "xml", filenameOrURL, AltNode.ANfile ); // file node
      AltNode.Builder builder =  new AltNode.Builder( theNode );

      AltNodeXMLParser parser = new AltNodeXMLParser( this, builder, inputStream );

      // The stream is closed whether or not parsing succeeds.
      try {
         parser.parse();
      } finally {
         try {
            inputStream.close( ); 
         } catch( IOException e ) {
            throw new AltNodeException( e.getMessage() );
         }
      }

      return theNode;
   }


   private AltNode getAltNode( )
   {
      return theNode;
   }

   // ---Write output----------------------------------------------------------

   private static String escape( String s )
   {
      // "&" must be replaced first; otherwise the ampersands produced by the later replacements
      // would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
      return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

   public static void appendln( StringBuffer buffer, int depth, String s )
   {
      for( ; depth > 0; -- depth )
         buffer.append( " " );

      buffer.append( s + eol );
   }

   /**
    * Writes one node and, recursively, its children at the given indent. The file kind has no case
    * of its own, so the root emits no tag, and only its children are written, one indent level in.
    */
   private static void toXMLString( AltNode T, StringBuffer buffer, int depth )
   {
      int  kind =  T.getKind();
      String key =T.getKey();
      String value =T.getValue();

      int iuplim =  T.getChildCount( );  
      String bufferString;

      int attribCount = 0;
      int nonAttribCount = 0;

      String leafTextContent = null;   // value of the last non-attribute child

      int leafTextType = 0;                 // kind of the last non-attribute child

      // First pass over the children. For children [x=1 (assignment), text "hi"] it gives
      // attribCount 1, nonAttribCount 1 and leafTextContent "hi".
      for( int i = 0; i < iuplim; ++i ) {

         AltNode anContent =  T.getChild( i );

         if( anContent.getKind() == AltNode.ANassignment ) { // assignment
            attribCount++;
         } 
         else
         {
            leafTextContent = anContent.getValue();
            leafTextType = anContent.getKind();
            nonAttribCount++;
         }
      }

      switch ( kind ) {

      case AltNode.ANassignment: // assignment
         // Emitted on its own line inside the parent's still-open start tag.
         appendln( buffer, depth, key + "=\"" + escape( value ) + "\"" );
         break;

      case AltNode.ANcomment: // comment
         appendln( buffer, depth, "<!--" );
         appendln( buffer, depth + indentness, value );
         appendln( buffer, depth, "-->" );
         break;

      case AltNode.ANsection: // section
         {
            bufferString = value.length() > 0 ? " __value=\"" + escape( value ) + "\"" : "";

            bufferString = key + bufferString;

            // No children at all: a self-closing tag, and both later blocks are skipped.
            if ( ( attribCount == 0 ) && ( nonAttribCount == 0 ) ) {

               appendln( buffer, depth, "<" + bufferString + " />" );
            }
            else if ( attribCount == 0 ) {

               bufferString = "<" + bufferString + ">";

               // a single short text child is written on the same line
               if( ( nonAttribCount == 1 ) && ( leafTextType == AltNode.ANxmltext ) ) {

                  String combinedString = bufferString + escape( leafTextContent ) + "</" + key + ">";

                  // The text is inlined only if the whole line stays under 100 characters, e.g.
                  // "<name>Bob</name>" is 16. Zeroing nonAttribCount then skips the content loop
                  // and the separate closing tag, since the combined line already holds both.
                  if( combinedString.length() < 100 )
                  {
                     bufferString =     combinedString;
                     nonAttribCount =   0;
                  }
               }

               appendln( buffer, depth, bufferString );
            }
            else {

               // With attributes the tag is left open; the attribute lines follow and are ended by
               // "/>" or ">".
               appendln( buffer, depth, "<" + bufferString );
            }
         }
         break;

      case AltNode.ANxmltext: // text
         {
            appendln( buffer, depth, escape( value ) );
            break;
         }
      }

      depth += indentness;

      if( attribCount > 0 )
      {
         for( int i = 0; i < iuplim; ++i ) {

            AltNode child =  T.getChild( i );
            if( child.getKind() == AltNode.ANassignment )
               toXMLString( child, buffer, depth );
         }

         // With no content children, "/>" ends the whole element, so no closing tag is written
         // later.
         if( nonAttribCount == 0 )
            appendln( buffer, depth, "/>" ); // closing section
         else
            appendln( buffer, depth, ">" );  // closing attributes
      }

      if( nonAttribCount > 0 )
      {
         for( int i = 0; i < iuplim; ++i ) {

            AltNode child =  T.getChild( i );
            if( child.getKind() != AltNode.ANassignment ) {
               toXMLString( child, buffer, depth );
            }
         }

         depth -= indentness;

         // The root file node opened no tag, so it gets no closing tag either.
         if( kind != AltNode.ANfile )
            appendln( buffer, depth, "</" + key + ">" ); // closing section
      }
      else
         depth -= indentness;
   }
}
