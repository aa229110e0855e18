/*
 * Tests JsonGenerator's streaming writes, the writeObject path for creator-annotated classes and
 * mixed Java values, JsonNode's toString and findValue, and the errors raised when a write does
 * not fit the open context. The json helper runs a body against a generator over a StringWriter,
 * with the default pretty printer if asked. It closes the generator before reading the text.
 */
package oracle.spatial.util.jsonproc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import oracle.spatial.util.jsonproc.JsonNode.JsonNodeType;
import oracle.spatial.util.jsonproc.annotation.JsonCreator;
import oracle.spatial.util.jsonproc.annotation.JsonProperty;

class JsonGeneratorTest {

    /**
     * Lets lambdas call generator methods that throw IOException.
     */
    interface Body { void write(JsonGenerator g) throws IOException; }

    static String json(boolean pretty, Body body) throws IOException {
        StringWriter w = new StringWriter();
        // Closing the generator before toString makes sure all buffered output has reached the
        // writer.
        try (JsonGenerator g = new JsonGenerator(w)) {
            if (pretty) g.useDefaultPrettyPrinter();
            body.write(g);
        }
        return w.toString();
    }

    /**
     * The expected output lists x, n, name, c in the order of these fields and creator parameters.
     */
    public static class Pt {
        private final double x;
        private final int n;
        private final String name;
        private final double[] c;
        public Pt() { this(0, 0, "", null); }
        @JsonCreator
        public Pt(@JsonProperty("x") double x, @JsonProperty("n") int n, @JsonProperty("name") String name,
                @JsonProperty("c") double[] c) {
            this.x = x; this.n = n; this.name = name; this.c = c;
        }
    }

    public static class Flag {
        static final int VERSION = 1;
        private final String id;
        private final boolean on;
        private final long total;
        public Flag(@JsonProperty("id") String id, @JsonProperty("on") boolean on, @JsonProperty("total") long total) {
            this.id = id; this.on = on; this.total = total;
        }
    }

    /**
     * Has no fields, so writeObject of it is expected to come out as its toString text, "tag".
     */
    public static class Tag {
        public Tag() {}
        @Override public String toString() { return "tag"; }
    }

    static JsonNode node(JsonNodeType t, Object v) { return new JsonNode(t, v); }

    @Test
    void writesNestedValuesPlainAndPretty() throws IOException {
        Body b = g -> {
            g.writeStartObject();
            g.writeStringField("s", "a\"\u00e9");
            g.writeNumberField("n", 2);
            g.writeArrayFieldStart("a");
            g.writeNumber(1.5);
            g.writeStartObject();
            g.writeNullField("z");
            g.writeEndObject();
            g.writeEndArray();
            g.writeEndObject();
        };
        assertEquals("{\"s\":\"a\\\"\\u00E9\",\"n\":2,\"a\":[1.5,{\"z\":null}]}", json(false, b));
        // The pretty form indents by two spaces, separates names with " : " and keeps an array's
        // opening object on the same line as "[ ".
        assertEquals("{\n  \"s\" : \"a\\\"\\u00E9\",\n  \"n\" : 2,\n  \"a\" : [ 1.5, {\n    \"z\" : null\n  } ]\n}",
                json(true, b));
    }

    @Test
    void writeObjectOfCreatorClassAndMapperValues() throws IOException {
        Pt p = new Pt(1.5, 3, "p", new double[] { 1, 2 });
        assertEquals("{\"x\":1.5,\"n\":3,\"name\":\"p\",\"c\":[1.0,2.0]}", json(false, g -> g.writeObject(p)));
        // a null field is left out, and the fields after it keep their own names
        Pt q = new Pt(1.5, 3, null, new double[] { 1, 2 });
        assertEquals("{\"x\":1.5,\"n\":3,\"c\":[1.0,2.0]}", json(false, g -> g.writeObject(q)));
        assertEquals("{\"id\":\"f\",\"on\":true,\"total\":5}", json(false, g -> g.writeObject(new Flag("f", true, 5))));

        JsonNode j = node(JsonNodeType.OBJECT, null);
        j.addField("k", node(JsonNodeType.STRING, "v"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", new String[] { "u", null });
        m.put("i", new int[] { 1, 2 });
        m.put("l", List.of(true, 7L));
        // 1E+3 is expected as the plain 1000.
        m.put("d", new BigDecimal("1E+3"));
        m.put("j", j);
        m.put("e", JsonNodeType.ARRAY);
        m.put("p", new Pt(0.5, 1, "q", new double[0]));
        m.put("s", Collections.unmodifiableSet(new TreeSet<>(Set.of(2, 1))));
        m.put("u", Collections.unmodifiableMap(Map.of("k", 1)));
        m.put("t", new Tag());
        // The LinkedHashMap keeps insertion order, the enum is written by name, the TreeSet comes
        // out sorted, a null array element becomes null and 7L becomes 7.
        assertEquals("{\"a\":[\"u\",null],\"i\":[1,2],\"l\":[true,7],\"d\":1000,\"j\":{\"k\":\"v\"},\"e\":\"ARRAY\","
                + "\"p\":{\"x\":0.5,\"n\":1,\"name\":\"q\",\"c\":[]},\"s\":[1,2],\"u\":{\"k\":1},\"t\":\"tag\"}",
                json(false, g -> g.writeObject(m)));
    }

    @Test
    @Timeout(20)
    void jsonNodeToStringAndFindValue() {
        // Builds {"a":{"e":"inner","c":[{"d":1},true]},"e":"outer"}, with an "e" at two depths.
        JsonNode d = node(JsonNodeType.OBJECT, null);
        // A NUMBER node holding the text "1" prints unquoted.
        d.addField("d", node(JsonNodeType.NUMBER, "1"));
        JsonNode c = node(JsonNodeType.ARRAY, null);
        c.addArrayValue(d);
        c.addArrayValue(JsonNode.BooleanNode.TRUE);
        JsonNode a = node(JsonNodeType.OBJECT, null);
        a.addField("e", node(JsonNodeType.STRING, "inner"));
        a.addField("c", c);
        JsonNode root = node(JsonNodeType.OBJECT, null);
        root.addField("a", a);
        root.addField("e", node(JsonNodeType.STRING, "outer"));

        assertEquals("{\"a\":{\"e\":\"inner\",\"c\":[{\"d\":1},true]},\"e\":\"outer\"}", root.toString());
        // The root's own "e" is found even though "a", which holds an inner "e", comes first.
        assertEquals("outer", root.findValue("e").textValue());
        // "d" is reached through an array element inside a nested object.
        assertEquals(1, root.findValue("d").asInt());
        // assertSame shows the stored node itself is returned, not a copy.
        assertSame(a, root.findValue("a"));
        assertSame(c, root.findValue("c"));
        assertNull(root.findValue("q"));
    }

    @Test
    void contextErrors() {
        // Inside an open object a bare value is rejected, since a field name must come first.
        IOException e = assertThrows(JsonGenerationException.class, () -> json(false, g -> {
            g.writeStartObject();
            g.writeString("v");
        }));
        assertEquals("expecting field name", e.getMessage());
        // Ending an array while an object is open fails with a message that names what was
        // expected.
        e = assertThrows(JsonProcessingException.class, () -> json(false, g -> {
            g.writeStartObject();
            g.writeNumberField("a", 1);
            g.writeEndArray();
        }));
        assertEquals("Can not end an array, expecting field name", e.getMessage());
    }
}
