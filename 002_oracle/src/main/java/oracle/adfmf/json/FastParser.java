/*
 * Turns JSON text into this package's JSONObject and JSONArray trees by parsing it with a
 * javax.json reader and then copying the parsed tree. Each public entry point reads the whole
 * source as one value of the expected kind and hands it to a private copy method. The two copy
 * methods call each other for nested objects and arrays, so recursion depth follows nesting depth.
 * All calls share one provider, and parse errors from the reader reach the caller unchanged.
 */
package oracle.adfmf.json;

import java.io.StringReader;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

class FastParser {

    /**
     * Looked up once when the class loads and reused for every reader, so the provider search is
     * not repeated on each parse.
     */
    private static final JsonProvider _sProvider = JsonProvider.provider();

    public static void populateJSONObject(JSONObject json, String source) throws Exception {
        JsonReader jr = _sProvider.createReader(new StringReader(source));

        // The top-level value must be an object; for text such as [1,2] the reader throws instead
        // of returning.
        JsonObject parsed = jr.readObject();

        populateJSONObjectFromJsonObject(json, parsed);
    }

    public static void populateJSONArray(JSONArray json, String source) throws Exception {
        JsonReader jr = _sProvider.createReader(new StringReader(source));

        JsonArray parsed = jr.readArray();

        populateJSONArrayFromJsonArray(json, parsed);
    }

    private static void populateJSONObjectFromJsonObject(JSONObject target, JsonObject source) throws Exception {
        // Keys are copied in the order the parsed object's keySet yields them.
        for (String key : source.keySet()) {

            JsonValue value = source.get(key);

            switch (value.getValueType()) {
            case ARRAY:
                JSONArray array = new JSONArray();

                // The child array is filled completely before it is attached, so for {"a":[1,[2]]}
                // the inner [2] is built first, then the outer array, then key "a" is set.
                FastParser.populateJSONArrayFromJsonArray(array, (JsonArray)value);

                target.put(key, array);

                break;

            case TRUE:
                target.put(key, true);
                break;

            case FALSE:
                target.put(key, false);
                break;

            case NULL:
                // A JSON null becomes the shared JSONObject.NULL value, not a Java null.
                target.put(key, JSONObject.NULL);
                break;

            case NUMBER:
                JsonNumber number = (JsonNumber)value;

                // The int/long choice depends on the provider's class name. Numbers from any other
                // class become Long, or BigInteger for integers beyond long, such as
                // 9223372036854775808. Non-integral numbers become double and lose digits beyond
                // double precision.
                if (number.isIntegral()) {
                    // keep values that fit an int as Integer, others as Long
                    if ("JsonIntNumber".equals(number.getClass().getSimpleName()))

                        target.put(key, number.intValueExact());

                    else
                        target.put(key, FastParser.longOrBigInteger(number));

                } else
                    target.put(key, number.doubleValue());

                break;

            case OBJECT:
                JSONObject object = new JSONObject();

                FastParser.populateJSONObjectFromJsonObject(object, (JsonObject)value);

                target.put(key, object);

                break;

            case STRING:
                target.put(key, ((JsonString)value).getString());
                break;

            default:
                throw new RuntimeException("Unknown JsonObject " + value);
            }
        }
    }

    /**
     * An integral number as a Long, or as a BigInteger when it is beyond long.
     */
    private static Number longOrBigInteger(JsonNumber number) {
        // Only integral numbers reach this method, so the exception is thrown only when the value
        // is outside long range, for example -9223372036854775809, which then comes back as a
        // BigInteger.
        try {
            return number.longValueExact();
        } catch (ArithmeticException e) {
            return number.bigIntegerValue();
        }
    }

    private static void populateJSONArrayFromJsonArray(JSONArray target, JsonArray source) throws Exception {
        // Elements are appended in source order, with the same type mapping as the object copy
        // above.
        for (JsonValue value : source) {
            switch (value.getValueType()) {
            case ARRAY:
                JSONArray array = new JSONArray();

                FastParser.populateJSONArrayFromJsonArray(array, (JsonArray)value);

                target.put(array);

                break;

            case TRUE:
                target.put(true);
                break;

            case FALSE:
                target.put(false);
                break;

            case NULL:
                target.put(JSONObject.NULL);
                break;

            case NUMBER:
                JsonNumber number = (JsonNumber)value;

                if (number.isIntegral()) {
                    // keep values that fit an int as Integer, others as Long
                    if ("JsonIntNumber".equals(number.getClass().getSimpleName()))

                        target.put(number.intValueExact());

                    else
                        target.put(FastParser.longOrBigInteger(number));

                } else
                    target.put(number.doubleValue());

                break;

            case OBJECT:
                JSONObject object = new JSONObject();

                FastParser.populateJSONObjectFromJsonObject(object, (JsonObject)value);

                target.put(object);

                break;

            case STRING:
                target.put(((JsonString)value).getString());
                break;

            default:
                throw new RuntimeException("Unknown JsonObject " + value);
            }
        }
    }
}
