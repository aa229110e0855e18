// Stand-in for the vendor's XML parser (oracle.xml.parser.v2.DOMParser), with the members
// XMLValidator calls: parses a document with the JDK's javax.xml parser and validates it against
// the schema made by the XSDBuilder stand-in. Only the validation result is kept, no tree.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class DOMParser {
  private Schema schema;
  private int validationMode;
  private int entityExpansionDepth = Integer.MAX_VALUE;
  private PrintStream errorStream = System.err;

  public void setXMLSchema(Object schema) {
    this.schema = (Schema) schema;
  }

  /** 0 parses only; any other mode also validates against the schema, if one is set. */
  public void setValidationMode(int mode) {
    validationMode = mode;
  }

  /**
   * "oracle.xdkjava.security.entityExpansionDepth" limits how deeply entity references may nest.
   * Other attributes (such as whether entity references stay as nodes of the tree) shape only the
   * tree, which is not kept here, so they are accepted and have no effect.
   */
  public void setAttribute(String name, Object value) {
    if (name.equals("oracle.xdkjava.security.entityExpansionDepth"))
      entityExpansionDepth = ((Number) value).intValue();
  }

  /** Whitespace shapes only the tree, which is not kept here. */
  public void setPreserveWhitespace(boolean preserve) {
  }

  public void setErrorStream(PrintStream out) {
    errorStream = out;
  }

  /**
   * Parses and validates the document at url. Each error is written to the error stream; the
   * first one is thrown as an XMLParseException once the document is read (at once if the
   * document is not well formed). A document that cannot be read throws IOException.
   */
  public void parse(URL url) throws XMLParseException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    if (validationMode != 0 && schema != null)
      factory.setSchema(schema);
    Handler handler = new Handler(url.toString());
    try (InputStream in = url.openStream()) {
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
      InputSource source = new InputSource(in);
      source.setSystemId(handler.systemId);
      reader.parse(source);
    } catch (SAXParseException e) {
      if (handler.first == null)
        handler.error(e);
    } catch (SAXException | ParserConfigurationException e) {
      throw new XMLParseException(e.getMessage(), e);
    }
    if (handler.first != null)
      throw new XMLParseException(handler.first.getMessage(), handler.first);
  }

  private class Handler extends DefaultHandler2 {
    final String systemId;
    SAXParseException first;
    Locator locator;
    int depth;

    Handler(String systemId) {
      this.systemId = systemId;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    /** Counts the general entities being expanded; parameter entities and the DTD do not count. */
    @Override
    public void startEntity(String name) throws SAXException {
      if (!name.startsWith("%") && !name.equals("[dtd]") && ++depth > entityExpansionDepth)
        throw new SAXParseException("Entity reference &" + name + "; nests deeper than "
            + entityExpansionDepth, null, systemId, locator.getLineNumber(), locator.getColumnNumber());
    }

    @Override
    public void endEntity(String name) {
      if (!name.startsWith("%") && !name.equals("[dtd]"))
        depth--;
    }

    @Override
    public void error(SAXParseException e) {
      errorStream.println(e.getSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": "
          + e.getMessage());
      if (first == null)
        first = e;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
      error(e);
      throw e;
    }
  }
}
