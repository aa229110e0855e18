/*
 * Runs XMLValidator with a temporary schema over one valid and one invalid document while
 * capturing standard output. A valid document prints nothing. An invalid one throws
 * XMLParseException and also prints its position and the parser message.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.xml.parser.v2.XMLParseException;

class XMLValidatorTest {

    @Test
    void validatesAgainstSchema(@TempDir Path dir) throws Exception {
        String xsd = Files.writeString(dir.resolve("p.xsd"),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='p'><xs:complexType>"
                + "<xs:sequence><xs:element name='x' type='xs:double'/></xs:sequence></xs:complexType></xs:element></xs:schema>")
                .toString();
        String good = Files.writeString(dir.resolve("good.xml"), "<p><x>1.5</x></p>").toString();
        // "east" cannot be read as xs:double, so element x breaks the schema type.
        String bad = Files.writeString(dir.resolve("bad.xml"), "<p><x>east</x></p>").toString();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes everything printed so far visible in buf at each check.
        System.setOut(new PrintStream(buf, true));
        try {
            XMLValidator.main(new String[] { good, xsd });
            assertEquals("", buf.toString());
            XMLParseException e = assertThrows(XMLParseException.class, () -> XMLValidator.process(bad, xsd));
            assertTrue(e.getMessage().contains("'east' is not a valid value for 'double'"), e.getMessage());
            assertTrue(buf.toString().contains("bad.xml:1:15: cvc-datatype-valid"), buf.toString());
            assertTrue(buf.toString().contains("ParserException: " + e.getMessage()), buf.toString());
        } finally {
            // Standard output is put back even when an assertion fails, so later tests print
            // normally.
            System.setOut(out);
        }
    }
}
