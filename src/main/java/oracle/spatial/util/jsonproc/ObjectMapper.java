package oracle.spatial.util.jsonproc;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the objects that JsonGenerator.writeObject does not write itself.
 */
public class ObjectMapper {

    /**
     * Strings, numbers, booleans and null become JSON values, maps objects, collections and arrays
     * arrays, a JsonNode its JSON, anything else the string of its toString(). Map values and
     * elements go back through writeObject.
     */
    public static void writeValueAsString_help(Object obj, JsonGenerator gen) throws IOException {
        // Null must be handled first, since getClass() below would throw on it.
        if (obj == null) {
            gen.writeNull();
        } else if (obj instanceof Number) {
            // BigDecimal is written without an exponent: 1E+3 becomes 1000. Other numbers use
            // their toString().
            gen.writeNumber(obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : obj.toString());
        } else if (obj instanceof Boolean) {
            gen.writeBoolean((Boolean) obj);
        } else if (obj instanceof JsonNode) {
            // The node's toString() is taken as ready JSON and written raw, not escaped.
            gen.writeRawValue(obj.toString());
        } else if (obj instanceof Map) {
            gen.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                // Keys become text through String.valueOf. A null key gives the name null, and
                // keys 1 and "1" give the same name.
                gen.writeFieldName(String.valueOf(entry.getKey()));
                writeElement(entry.getValue(), gen);
            }
            gen.writeEndObject();
        } else if (obj instanceof Collection) {
            gen.writeStartArray();
            for (Object element : (Collection<?>) obj)
                writeElement(element, gen);
            gen.writeEndArray();
        } else if (obj.getClass().isArray()) {
            gen.writeStartArray();
            for (int i = 0; i < Array.getLength(obj); i++)
                writeElement(Array.get(obj, i), gen);
            gen.writeEndArray();
        } else {
            // Any other object is written as a JSON string, quoted.
            gen.writeString(obj.toString());
        }
    }

    private static void writeElement(Object element, JsonGenerator gen) throws IOException {
        // Null elements are written here, so writeObject only ever receives non-null values from
        // this class.
        if (element == null)
            gen.writeNull();
        else
            gen.writeObject(element);
    }
}
