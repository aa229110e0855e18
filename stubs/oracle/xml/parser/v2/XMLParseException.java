// Stand-in for the vendor's oracle.xml.parser.v2.XMLParseException: raised by the DOMParser
// stand-in when a document is not well formed or not valid against its schema.
package oracle.xml.parser.v2;

public class XMLParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public XMLParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
