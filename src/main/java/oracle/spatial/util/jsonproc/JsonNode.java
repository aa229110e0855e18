/*
 * Holds a parsed JSON tree and reads it back. Each node has a type, and only the storage that type
 * needs is created: a LinkedHashMap of fields for objects, a list for arrays, or a single value
 * for strings, booleans and numbers. Numbers are kept as their text, and the as and is methods
 * parse that text on demand. findValue and toString recurse through the children, and toString
 * replays the tree into a JsonGenerator to produce compact JSON.
 */
package oracle.spatial.util.jsonproc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed JSON value. Its type decides which of fields, arrayValues or value is set. get(String),
 * has and fieldNames need an OBJECT node.
 */
public class JsonNode implements Iterable<JsonNode>{

	public static class BooleanNode extends JsonNode {
		public static final BooleanNode TRUE = new BooleanNode(Boolean.TRUE);
		public static final JsonNode FALSE = new BooleanNode(Boolean.FALSE);

		private BooleanNode(Boolean value) {
			super(JsonNodeType.BOOLEAN, value);
		}
	}
	/**
	 * One shared node stands for every JSON null.
	 */
	protected static JsonNode NULL = new JsonNode(JsonNodeType.NULL);

	public static class ObjectNode extends JsonNode {

		protected ObjectNode() {
			super(JsonNodeType.OBJECT);
		}

		/**
		 * Stores value as a STRING node, replaces any field with the same name, and returns this
		 * for chaining.
		 */
		public ObjectNode put(String name, String value) {
			fields.put(name, new JsonNode(JsonNodeType.STRING, value));
			return this;
		}
	}

	public enum JsonNodeType {
		ARRAY, BINARY, BOOLEAN, MISSING, NULL, NUMBER, OBJECT, POJO, STRING
	}

	protected String json;
	private final JsonNodeType type;
	private Object value;
	protected Map<String, JsonNode> fields;
	private List<JsonNode> arrayValues;

	/**
	 * values[0] must be given for STRING, BOOLEAN and NUMBER; for NUMBER it is the number's text,
	 * since the accessors cast it to String. Other types ignore values.
	 */
	protected JsonNode(JsonNodeType type, Object... values) {
		this.type = type;
		switch (type) {
		case OBJECT:
			// LinkedHashMap keeps insertion order, so toString writes fields in the order they
			// were added.
			fields = new LinkedHashMap<String, JsonNode>();
			break;
		case STRING:
		case BOOLEAN:
		case NUMBER:
			value = values[0];
			break;
		case ARRAY:
			arrayValues = new ArrayList<JsonNode>();
			break;
		default:
			break;
		}
	}

	protected void addField(String fieldName, JsonNode jsonNode) {
		fields.put(fieldName, jsonNode);
	}

	protected void addArrayValue(JsonNode jsonNode) {
		arrayValues.add(jsonNode);
	}

	public JsonNodeType getNodeType() {
		return this.type;
	}

	public boolean has(String name) {
		return fields.containsKey(name);
	}

	public boolean isValueNode() {
		switch (this.type) {
		case STRING:
		case BOOLEAN:
		case NUMBER:
		case NULL:
			return true;
		default:
			return false;
		}
	}

	public JsonNode get(String fieldName) {
		return fields.get(fieldName);
	}

	public Iterator<JsonNode> elements() {
		switch (this.type) {
		case OBJECT:
			return fields.values().iterator();
		case ARRAY:
			return arrayValues.iterator();
		default:
			return Collections.emptyIterator();
		}
	}

	@Override
	public Iterator<JsonNode> iterator() {
		return elements();
	}

	/**
	 * Unlike get, has and fieldNames, this returns an empty iterator on a node without fields,
	 * where they would use the null map.
	 */
	public Iterator<Map.Entry<String, JsonNode>> fields() {
		if (fields == null)
			return Collections.emptyIterator();
		return fields.entrySet().iterator();
	}

	public String textValue() {
		if (type != JsonNodeType.STRING)
			return null;
		return (String) value;
	}

	public Iterator<String> fieldNames() {
		return fields.keySet().iterator();
	}

	/**
	 * Non-array nodes give null, and an index outside the list throws from the list.
	 */
	public JsonNode get(int index) {
		if (type != JsonNodeType.ARRAY)
			return null;

		return arrayValues.get(index);
	}

	/**
	 * Depth-first search: a field of this node wins; otherwise each child is searched in order,
	 * and the first match is returned. Returns null when nothing matches.
	 */
	public JsonNode findValue(String fieldName) {

		JsonNode ret = fields == null ? null : fields.get(fieldName);

		// EXPENSIVE FIND METHOD
		for (Iterator<JsonNode> i = elements(); ret == null && i.hasNext();) {
			ret = i.next().findValue(fieldName);
		}

		return ret;
	}

	public boolean isNumber() {

		return type == JsonNodeType.NUMBER;

	}

	/**
	 * NUMBER text must be an integer literal, so "2.5" throws NumberFormatException rather than
	 * being truncated. Non-scalar and NULL nodes give 0.
	 */
	public long asLong() {

		switch (type) {
		case STRING:
			return Long.parseLong((String) value);
		case BOOLEAN:
			return (Boolean) value == Boolean.TRUE ? 1 : 0;
		case NUMBER:
			return Long.parseLong((String) value);
		default:
			return 0;
		}

	}

	public double asDouble() {

		switch (type) {
		case STRING:
			return Double.parseDouble((String) value);
		case BOOLEAN:
			return (Boolean) value == Boolean.TRUE ? 1.0 : 0.0;
		case NUMBER:
			return Double.parseDouble((String) value);
		default:
			return 0.0;
		}
	}

	/**
	 * A string counts as true only when it is exactly "true"; a number is true when it is nonzero,
	 * so "0.0" is false.
	 */
	public boolean asBoolean() {
		switch (type) {
		case STRING:
			return "true".equals(value);
		case BOOLEAN:
			return (Boolean) value;
		case NUMBER:
			return Double.parseDouble((String) value) != 0.0;
		default:
			return false;
		}
	}

	public int asInt() {
		switch (type) {
		case STRING:
			return Integer.parseInt((String) value);
		case BOOLEAN:
			return (Boolean) value == Boolean.TRUE ? 1 : 0;
		case NUMBER:
			return Integer.parseInt((String) value);
		default:
			return 0;
		}
	}

	/**
	 * Works like asInt, but returns val for types with no scalar value, such as NULL or OBJECT.
	 */
	public int asInt(int val) {
		switch (type) {
		case STRING:
			return Integer.parseInt((String) value);
		case BOOLEAN:
			return (Boolean) value == Boolean.TRUE ? 1 : 0;
		case NUMBER:
			return Integer.parseInt((String) value);
		default:
			return val;
		}
	}

	/**
	 * Non-scalar and NULL nodes give the empty string.
	 */
	public String asText() {
		switch (type) {
		case STRING:
			return value.toString();
		case BOOLEAN:
			return value.toString();
		case NUMBER:
			return value.toString();
		default:
			return "";
		}
	}

	public boolean isNull() {
		return type == JsonNodeType.NULL;
	}

	public boolean isArray() {
		return type == JsonNodeType.ARRAY;
	}

	public boolean isTextual() {
		return type == JsonNodeType.STRING;
	}

	public boolean isIntegralNumber() {
		return !isFloatingPointNumber();
	}

	/**
	 * Assumes a NUMBER node. It looks for '.', 'E' or 'e' in the text, so "2.0" and "1e3" count as
	 * floating point and "42" does not.
	 */
	public boolean isFloatingPointNumber() {
		return ((String) value).contains(".") || ((String) value).toUpperCase().contains("E");
	}

	/**
	 * True only when the text survives a round trip through Integer unchanged: "42" passes, "042"
	 * and "+42" fail, and values beyond int range fail to parse.
	 */
	public boolean isInt() {
		if (type != JsonNodeType.NUMBER)
			return false;

		try {
			return String.valueOf(Integer.parseInt((String) value))
					.equals(value);
		} catch (NumberFormatException e) {
		}
		return false;
	}

	public boolean isObject() {
		return type == JsonNodeType.OBJECT;
	}

	/**
	 * Round-trip check against Double.toString: "1.5" passes, while "1.50" and "1" fail, because
	 * "1" would print as "1.0".
	 */
	public boolean isDouble() {

		if (type != JsonNodeType.NUMBER)
			return false;
		try {
			return String.valueOf(Double.parseDouble((String) value))
					.equals(value);
		} catch (NumberFormatException e) {
		}
		return false;

	}

	public int size() {
		switch (this.type) {
		case OBJECT:
			return fields.size();
		case ARRAY:
			return arrayValues.size();
		default:
			return 0;
		}
	}

	/**
	 * Replays the node as generator calls, recursing into children. MISSING, POJO and BINARY nodes
	 * write nothing.
	 */
	private void getJsonString(JsonGenerator jw) throws IOException {
		switch (this.type) {
		case OBJECT:
			jw.writeStartObject();
			for (Iterator<Map.Entry<String, JsonNode>> i = fields(); i.hasNext();) {
				Map.Entry<String, JsonNode> entry = i.next();
				jw.writeFieldName(entry.getKey());
				entry.getValue().getJsonString(jw);
			}
			jw.writeEndObject();
			break;
		case STRING:
			jw.writeString((String) value);
			break;
		case BOOLEAN:
			jw.writeBoolean((Boolean) value);
			break;
		case NUMBER:
			jw.writeNumber((String) value);
			break;
		case NULL:
			jw.writeNull();
			break;
		case ARRAY:
			jw.writeStartArray();
			for (JsonNode node : arrayValues) {
				node.getJsonString(jw);
			}
			jw.writeEndArray();
			break;
		default:
			break;
		}
	}

	@Override
	public String toString() {
		// The generator is created without pretty printing, so the output is compact; an
		// IOException is rethrown as a RuntimeException.
		StringWriter writer = new StringWriter();
		try (JsonGenerator jw = new JsonGenerator(writer)) {
			getJsonString(jw);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return writer.toString();
	}
}
