package oracle.adfmf.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adfmf.framework.api.JSONSerializable;

/**
 * A JSON object: names and values in the order they were put, written back as JSON text.
 */
public class JSONObject {
    /** JSON's null, kept as a value so that its name stays present. */
    public static final Object NULL = new Object() {
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    /**
     * Reads JSON text holding one object.
     */
    public JSONObject(String source) throws Exception {
        FastParser.populateJSONObject(this, source);
    }

    public JSONObject put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            write(sb, entry.getKey());
            sb.append(':');
            write(sb, entry.getValue());
            if (it.hasNext())
                sb.append(',');
        }
        return sb.append('}').toString();
    }

    /**
     * Appends value as JSON: strings quoted and escaped, numbers, booleans, JSON values, a
     * JSONSerializable's own form; other objects as the string of their toString.
     */
    static void write(StringBuilder sb, Object value) {
        if (value instanceof JSONSerializable) {
            try {
                value = ((JSONSerializable) value).toJSON();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (value == null || value == NULL || (value instanceof Double && !Double.isFinite((Double) value))) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject ||
                   value instanceof JSONArray) {
            sb.append(value);
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                sb.append('\\').append(c);
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                // Other control characters, and the line separators that end a JavaScript line.
                if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        sb.append('"');
    }
}
