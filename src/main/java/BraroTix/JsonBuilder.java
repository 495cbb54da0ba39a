/*
 * Keeps a Gson tree and adds one value per put call, creating objects along the path as needed.
 * toString writes the tree as compact JSON.
 */
package BraroTix;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;

/**
 * Builds a JSON document from values put at "/json/..." paths; a value put at "/json" itself is
 * the whole document.
 */
public class JsonBuilder {
    private JsonElement root = new JsonObject();

    /**
     * type is a JsonValueType, or RawJsonType.RAW for JSON text.
     */
    public void put(String path, String value, int type) throws ProviderException {
        JsonElement element;
        try {
            // A null value becomes JSON null whatever the type. An unparsable number or raw JSON
            // text becomes a ProviderException.
            element = value == null ? JsonNull.INSTANCE
                    : type == JsonValueType.NUMBER ? new JsonPrimitive(new BigDecimal(value))
                    : type == JsonValueType.BOOLEAN ? new JsonPrimitive(Utils.toBoolean(value, false))
                    : type == RawJsonType.RAW ? JsonParser.parseString(value) : new JsonPrimitive(value);
        } catch (RuntimeException ex) {
            throw Errors.create("500", "Invalid value for {0}: {1}", path, value);
        }
        // For example, /json/a/b splits into "", a and b: a is created as an object and b is set
        // in it. /json alone splits into one part and replaces the root.
        String[] names = path.substring("/json".length()).split("/");
        if (names.length < 2) {
            root = element;
            return;
        }
        // Field paths need the root to be an object, and putting the same path twice replaces the
        // earlier value.
        JsonObject parent = root.getAsJsonObject();
        for (int i = 1; i < names.length - 1; i++) {
            if (!parent.has(names[i])) {
                parent.add(names[i], new JsonObject());
            }
            parent = parent.getAsJsonObject(names[i]);
        }
        parent.add(names[names.length - 1], element);
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
