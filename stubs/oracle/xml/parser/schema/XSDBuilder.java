// Stand-in for the vendor's XML schema builder (oracle.xml.parser.schema.XSDBuilder): compiles an
// XML schema with the JDK's javax.xml.validation schema factory.
package oracle.xml.parser.schema;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XSDBuilder {

  /** Reads and compiles the schema at url; a schema that cannot be read or compiled throws. */
  public Schema build(URL url) throws SAXException {
    return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
  }
}
