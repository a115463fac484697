/*
 * Keeps its values in insertion order and writes them back as a JSON array, each element through
 * JSONObject.write; the text constructor fills it through FastParser.
 */
package oracle.adfmf.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array, written back as JSON text.
 */
public class JSONArray {
    private final List<Object> values = new ArrayList<Object>();

    public JSONArray() {
    }

    /**
     * Reads JSON text holding one array.
     */
    public JSONArray(String source) throws Exception {
        FastParser.populateJSONArray(this, source);
    }

    public JSONArray put(Object value) {
        values.add(value);
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            // A comma goes only between elements, so an empty array gives "[]".
            if (i > 0)
                sb.append(',');
            JSONObject.write(sb, values.get(i));
        }
        return sb.append(']').toString();
    }
}
