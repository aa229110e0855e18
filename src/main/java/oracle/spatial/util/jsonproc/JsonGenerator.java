/*
 * Writes JSON text to a Writer one token at a time, with a stack of contexts that decides where
 * commas go and rejects tokens that are out of place. Each value writer first calls validateValue,
 * which pops the top context and either writes a separating comma or checks that a value is
 * allowed there, and then pushes VALUE. writeFieldName, writeStartObject and writeStartArray push
 * their own contexts, and the end methods pop back to the opening one. A count of open objects
 * sets the indentation when pretty printing is on. writeObject turns arbitrary objects into these
 * calls through reflection on a public constructor and its JsonProperty annotations, and hands the
 * rest to ObjectMapper.
 */
package oracle.spatial.util.jsonproc;

import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Stack;

import oracle.spatial.util.jsonproc.annotation.JsonCreator;
import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;
import oracle.spatial.util.jsonproc.annotation.JsonProperty;
import oracle.spatial.util.jsonproc.annotation.JsonSerialize;

public class JsonGenerator implements AutoCloseable {

    /**
     * The top of contextStack records what was written last: INIT before anything, START_OBJECT or
     * START_ARRAY right after an opening bracket, FIELD_NAME for a name still waiting for its
     * value, and VALUE after a complete value.
     */
    private enum Context {
        INIT, START_OBJECT, FIELD_NAME, VALUE, START_ARRAY
    }

    public enum Feature {
        ESCAPE_NON_ASCII
    }

    private Writer writer;
    /**
     * Number of objects currently open, used as the indentation depth in pretty mode; arrays do
     * not change it. writeStartObject raises it and writeEndObject lowers it.
     */
    private int curve_bracket_sum = 0;
    /**
     * Example: after writing {"a":1 the stack holds INIT, START_OBJECT, VALUE, from bottom to top.
     */
    private Stack<Context> contextStack = new Stack<Context>();
    /**
     * When true, separators gain spaces, each field name starts on a new indented line, and each
     * closing brace goes on its own line.
     */
    private boolean pretty_print = false;

    public void pretty_print() {
        pretty_print = true;
    }

    /**
     * The generator starts in INIT, so a single top-level value can be written without a field
     * name.
     */
    protected JsonGenerator(Writer writer) {
        this.writer = writer;
        contextStack.push(Context.INIT);
    }

    public JsonGenerator(int inc) {
        curve_bracket_sum += inc;
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Does the same as pretty_print() but returns this, so the call can be chained.
     */
    public JsonGenerator useDefaultPrettyPrinter() {
        pretty_print = true;
        return this;
    }

    /**
     * Runs before every value and every opening bracket. INIT is pushed back so top-level values
     * stay allowed. START_OBJECT fails, because a value inside an object needs a name first. VALUE
     * means a sibling came before, so a comma is written, and the caller's push replaces the
     * popped entry. START_ARRAY is pushed back to mark the first element. A popped FIELD_NAME is
     * dropped, so the caller's VALUE takes its place.
     */
    private void validateValue() throws IOException {
        Context ac = contextStack.pop();
        switch (ac) {
        case INIT:
            contextStack.push(Context.INIT);
            break;
        case START_OBJECT:
            throw new JsonGenerationException("expecting field name");
        case VALUE:
            if (pretty_print)
                writer.append(", ");
            else
                writer.write(',');
            break;
        case START_ARRAY:
            contextStack.push(Context.START_ARRAY);
            if (pretty_print) {
                writer.append(" ");
            }
            break;
        default:
            break;
        }
    }

    public void writeNull() throws IOException {
        validateValue();
        writer.append("null");
        contextStack.push(Context.VALUE);
    }

    private static CharSequence escapeJsonString(String value) {
        StringBuilder sb = new StringBuilder(value);
        for (int i = 0; i < sb.length(); i++) {
            switch (sb.charAt(i)) {
            case '\r':
                sb.replace(i, i + 1, "\\r");
                i++;
                break;
            case '\n':
                sb.replace(i, i + 1, "\\n");
                i++;
                break;
            case '\b':
                sb.replace(i, i + 1, "\\b");
                i++;
                break;
            case '\f':
                sb.replace(i, i + 1, "\\f");
                i++;
                break;
            case '\\':
                sb.replace(i, i + 1, "\\\\");
                i++;
                break;
            case '"':
                sb.replace(i, i + 1, "\\\"");
                i++;
                break;
            case '\t':
                sb.replace(i, i + 1, "\\t");
                i++;
                break;
            default:
                char ch = sb.charAt(i);
                if (ch >= 0x80 || ch < 0x20) {
                    sb.replace(i, i + 1, "\\u" + String.format("%04X", (int) ch));
                    i += 5;
                }
            }
        }
        return sb;
    }

    public void writeString(String value) throws IOException {
        validateValue();
        writer.append('"');
        writer.append(escapeJsonString(value));
        writer.append('"');
        contextStack.push(Context.VALUE);
    }

    /**
     * Each field helper is writeFieldName followed by the matching value writer, so the same
     * context rules apply to it.
     */
    public void writeStringField(String name, String value) throws IOException {
        writeFieldName(name);
        writeString(value);
    }

    public void writeNumberField(String name, BigDecimal value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, BigInteger value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, double value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, float value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, int value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, long value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeNumberField(String name, short value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        validateValue();
        writer.append(value ? "true" : "false");
        contextStack.push(Context.VALUE);

    }

    public void writeNullField(String name) throws IOException {
        writeFieldName(name);
        writeNull();
    }

    /**
     * The text is written unchecked, but it still counts as one value when commas are placed.
     */
    public void writeRawValue(String text) throws IOException {
        validateValue();
        writer.append(text);
        contextStack.push(Context.VALUE);
    }

    /**
     * The first element's validateValue sees START_ARRAY on top, so no comma is written before it.
     */
    public void writeStartArray() throws IOException {
        validateValue();
        writer.append("[");
        contextStack.push(Context.START_ARRAY);
    }

    /**
     * toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as 1000.
     */
    public void writeNumber(BigDecimal value) throws IOException {
        validateValue();
        writer.append(value.toPlainString());
        contextStack.push(Context.VALUE);
    }

    public void writeNumber(BigInteger value) throws IOException {
        validateValue();
        writer.append(value.toString());
        contextStack.push(Context.VALUE);
    }

    /**
     * Double.toString switches to exponent form for large or small magnitudes, for example 1.0E10.
     */
    public void writeNumber(double value) throws IOException {
        validateValue();
        writer.append(Double.toString(value));
        contextStack.push(Context.VALUE);
    }

    public void writeNumber(int value) throws IOException {
        validateValue();
        writer.append(Integer.toString(value));
        contextStack.push(Context.VALUE);
    }

    /**
     * encodedValue is written as given, with no check that it is a valid number; JsonNode uses
     * this method to write its stored number text unchanged.
     */
    public void writeNumber(String encodedValue) throws IOException {
        validateValue();
        writer.append(encodedValue);
        contextStack.push(Context.VALUE);
    }

    public void writeNumber(long value) throws IOException {
        validateValue();
        writer.append(Long.toString(value));
        contextStack.push(Context.VALUE);
    }

    public void writeNumber(float value) throws IOException {
        validateValue();
        writer.append(Float.toString(value));
        contextStack.push(Context.VALUE);
    }

    public void writeNumber(short value) throws IOException {
        validateValue();
        writer.append(Short.toString(value));
        contextStack.push(Context.VALUE);
    }

    /**
     * A popped VALUE means at least one element was written, so the entry below it must be
     * START_ARRAY; a popped START_ARRAY means the array is empty. Either way the array's entries
     * leave the stack, and VALUE is pushed so the closed array counts as one value of its parent.
     */
    public void writeEndArray() throws IOException {

        Context ac = contextStack.pop();

        switch (ac) {
        case START_OBJECT:
            throw new JsonGenerationException("Can not end an array, expecting field name");
        case FIELD_NAME:
            throw new JsonGenerationException("Can not end an array, expecting value");
        case VALUE:
            ac = contextStack.pop();
            if (ac != Context.START_ARRAY)
                throw new JsonGenerationException("Can not end an array, expecting field name");
            break;
        default:
            break;
        }
        if (pretty_print)
            writer.append(" ");
        writer.append("]");
        contextStack.push(Context.VALUE);
    }

    /**
     * This method does not touch the context stack, so later tokens are separated as if raw had
     * not been written.
     */
    public void writeRaw(String raw) throws IOException {

        writer.append(raw);
    }

    /**
     * validateValue runs first, so an object that follows a sibling gets its comma.
     */
    public void writeStartObject() throws IOException {
        validateValue();
        writer.append("{");
        curve_bracket_sum++;
        contextStack.push(Context.START_OBJECT);
    }

    public void writeObjectField(String name, Object value) throws IOException {
        writeFieldName(name);
        writeObject(value);
    }

    /**
     * Peeks rather than pops. After START_OBJECT or START_ARRAY the opening context stays beneath
     * the new FIELD_NAME. A previous VALUE is popped and replaced, with a comma written. The next
     * value's validateValue then removes FIELD_NAME. In pretty mode the name is indented two
     * spaces for each open object.
     */
    public void writeFieldName(String name) throws IOException {

        Context ac = contextStack.peek();

        switch (ac) {
        case FIELD_NAME:
            throw new JsonGenerationException("Can not write a field name, expecting a value");
        case START_ARRAY:
            if (pretty_print) {
                writer.append(" ");
            }
            break;
        case VALUE:
            ac = contextStack.pop();
            writer.append(",");
            break;
        default:
            break;
        }

        if (pretty_print) {
            writer.append("\n");
            for (int i = 0; i < curve_bracket_sum; i++)
                writer.append("  ");
        }
        writer.append("\"");
        writer.append(escapeJsonString(name));
        writer.append("\"");
        if (pretty_print)
            writer.append(" : ");
        else
            writer.append(":");
        contextStack.push(Context.FIELD_NAME);
    }

    /**
     * Pops the last VALUE, if there is one, and then the entry below it, failing if that entry is
     * START_ARRAY or if a name is still waiting for its value; an empty object pops START_OBJECT
     * directly. The depth is lowered before indenting, so the closing brace sits at the parent's
     * indentation.
     */
    public void writeEndObject() throws IOException {
        Context ac = contextStack.pop();
        switch (ac) {
        case START_ARRAY:
            throw new JsonGenerationException("Expecting end of array");
        case FIELD_NAME:
            throw new JsonGenerationException("Expecting value");
        case VALUE:
            ac = contextStack.pop();
            if (ac == Context.START_ARRAY) {
                throw new JsonGenerationException("Expecting end of array");
            }
            break;
        default:
            break;
        }
        curve_bracket_sum--;
        if (pretty_print) {
            writer.append('\n');
            for (int i = 0; i < curve_bracket_sum; i++)
                writer.append("  ");
        }
        writer.append("}");
        contextStack.push(Context.VALUE);
    }

    /**
     * obj must not be null, because its class is read first. The checks run in order: double
     * arrays, unmodifiable collections, classes with a geometry serializer, then objects built
     * from a constructor, and finally the ObjectMapper fallback.
     */
    @SuppressWarnings("unchecked")
    public void writeObject(Object obj) throws IOException {

        // A double[] becomes a JSON array of numbers; for example {1.5, 2} gives [1.5,2.0].
        if (obj.getClass().isArray() && obj.getClass().getComponentType() == double.class) {
            writeStartArray();
            double dd[] = (double[]) obj;
            for (int j = 0; j < dd.length; j++)
                writeNumber(dd[j]);
            writeEndArray();
            return;
        }

        if (obj instanceof Collection && obj.getClass().toString().contains("Unmodifiable")) {

            // if the object is an unmodifiable collection
            // (arrays other than double[] and unmodifiable maps have no public constructors and go
            // to ObjectMapper below)

            writeStartArray();
            // Each element goes through writeObject again, so nested collections and objects
            // follow the same rules.
            for (Object element : (Collection<Object>) obj) {
                writeObject(element);
            }
            writeEndArray();
            return;
        }

        Annotation annotation = obj.getClass().getAnnotation(JsonSerialize.class);
        if (annotation instanceof JsonSerialize) {
            JsonSerialize jsonSerialize = (JsonSerialize) annotation;

            // objects with a geometry serializer are written by the object mapper
            if (jsonSerialize.using().toString().contains("GeometrySerializer")) {
                ObjectMapper.writeValueAsString_help(obj, this);
                return;
            }
        }
        // check the constructors
        Class<?> clz = obj.getClass();
        // An as() class other than Object replaces the runtime class, both for the constructor
        // search and for the declared fields read below.
        annotation = obj.getClass().getAnnotation(JsonDeserialize.class);
        if (annotation instanceof JsonDeserialize) {
            JsonDeserialize jsonDeserialize = (JsonDeserialize) annotation;
            if (jsonDeserialize.as() != Object.class)
                clz = jsonDeserialize.as();
        }
        Constructor<?> constructors[] = clz.getConstructors();
        for (Constructor<?> constructor : constructors) {
            annotation = constructor.getAnnotation(JsonCreator.class);
            // Only one constructor is used: the sole public one, or else the first one marked
            // JsonCreator. It must take at least one parameter, as params[0] is read.
            if ((constructors.length == 1 || annotation instanceof JsonCreator) && constructor.getParameterCount() > 0) {
                Annotation[][] params = constructor.getParameterAnnotations();
                int j = 0;
                // firstName stays the empty literal when the first parameter has no annotations.
                String firstName = "";
                if (params[0].length != 0)
                    firstName = ((JsonProperty) params[0][0]).value();
                // With one unannotated parameter the object is written unwrapped, as just its
                // field's value; otherwise it becomes a JSON object. Example: constructor
                // parameters @JsonProperty("x") double x and @JsonProperty("y") double y, over
                // fields x=1 and y=2, give {"x":1.0,"y":2.0}.
                if (params.length != 1 || firstName != "") {
                    writeStartObject();
                }
                // Fields pair with constructor parameters by position. The j-th non-null declared
                // instance field takes its name from the j-th parameter's first annotation, which
                // must be a JsonProperty.
                for (Field f : clz.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()))
                        continue;
                    f.setAccessible(true);
                    try {
                        // Null fields are skipped, but advance j so that each field keeps its own
                        // parameter's name. A read failure here is ignored, and the read below
                        // reports it.
                        if (f.get(obj) == null) {
                            j += 1;
                            continue;
                        }
                    } catch (Exception e) {
                    }

                    String propertyName = "";
                    if (params[0].length != 0)
                        propertyName = ((JsonProperty) params[j][0]).value();

                    // Names are written only when the braces were written, so the unwrapped form
                    // stays a bare value.
                    if (params.length != 1 || firstName != "")
                        writeFieldName(propertyName);
                    j += 1;
                    try {
                        // Double and int fields are written here, the other primitives through
                        // their boxed values.
                        if (f.getType().isPrimitive()) {

                            if (f.getType() == double.class) {
                                writeNumber(((Double) f.get(obj)).doubleValue());

                            } else if (f.getType() == int.class) {
                                writeNumber(((Integer) f.get(obj)).intValue());

                            } else {
                                ObjectMapper.writeValueAsString_help(f.get(obj), this);
                            }

                        } else
                            writeObject(f.get(obj));
                    } catch (IllegalAccessException e) {
                        // A field that reflection cannot read is reported as a
                        // JsonGenerationException that carries the reflection message.
                        throw new JsonGenerationException(e.getMessage());
                    }
                }
                if (params.length != 1 || firstName != "") {
                    writeEndObject();
                }

                // Returning here means at most one constructor is ever used.
                return;
            }
        }
        // No constructor qualified, so ObjectMapper writes the object through this generator.
        ObjectMapper.writeValueAsString_help(obj, this);
    }

    public void writeArrayFieldStart(String name) throws IOException {
        writeFieldName(name);
        writeStartArray();
    }

    @Override
    public void close() throws IOException {
        // Closing only flushes and leaves the Writer open.
        writer.flush();
    }
}
