/*
 * Validates an XML document against an XML Schema. process builds the schema with XSDBuilder, and
 * processValidateXML parses the document against it. Parser errors are written to standard output,
 * and any failure is printed and then rethrown. createURL lets both arguments be either URLs or
 * plain file paths. main takes the document and then the schema.
 */
package oracle.spatial.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

/**
* Utility class that does XML validation
*/
public class XMLValidator
{
  public static void process(String document, String schema) throws Exception
  {
     XSDBuilder builder = new XSDBuilder();
     URL url = createURL(schema);
     try {
        Object obj = builder.build(url);
        processValidateXML(document, obj);
     } catch (Exception ex) {
        ex.printStackTrace();
        throw ex;
     }
  }

  public static void processValidateXML(String urlStr, Object schema) throws Exception
  {
     DOMParser parser = new DOMParser();
     URL url = createURL(urlStr);

     // The schema object comes from XSDBuilder.build in process and must be set before parse.
     parser.setXMLSchema(schema);

     // validate and preserve white space
     parser.setValidationMode(3);
     // Entity references are not expanded and expansion depth is limited to 1.
     parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
     parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
     parser.setPreserveWhitespace(true);

     java.io.PrintStream ps =  System.out;
     parser.setErrorStream(ps);
     try
     {
        parser.parse(url);
     }
     catch (XMLParseException parseException)
     {

        parseException.printStackTrace();
        ps.println("ParserException: " + parseException.getMessage());
        throw parseException;
     }
     catch (Exception e)
     {
        e.printStackTrace();
        ps.println("");
        ps.println("NonParserException: " + e.getMessage());
        throw e;
     }
  }

  /**
   * util method to create URL from String
   */
  static URL createURL(String urlString)
  {
    URL url = null;
    try {
    url = new URL(urlString);
    } catch (MalformedURLException e) {
      // it could be a file
      File file = new File(urlString);
    String s;

      try {
        s = file.getAbsolutePath();
        // check for directory separator
        String fs = System.getProperty("file.separator");
        if (fs.length() == 1){
           char sep = fs.charAt(0);
           if (sep != '/')
           s = s.replace(sep, '/');
           if (s.charAt(0) != '/') s = '/' + s;
        }
        s = "file://" + s;
        url = new URL(s);
      } catch (MalformedURLException e1){
          System.out.println("Cannot create url for: " + urlString);
      // If even that fails, the message is printed and the JVM exits with status 0.
      System.exit(0);
      }
    }
    return url;
  }
  public static void main(String[] args) throws Exception
  {
    process(args[0], args[1]);
  }
}
