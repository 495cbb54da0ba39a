/*
 * Parses one JSON text with Gson and finds the repeat element. It turns that element, or each
 * entry if it is an array, into a DataItem sharing the column map in ReaderSettings, so items line
 * up by position. Values come either from a path map or from addFields, which flattens nested
 * objects and arrays when the settings ask for it. Items accumulate across read calls.
 */
package BraroTix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JSON text into items: one item per element at the repeat path ("/json" is the body, and an
 * array there gives one item per entry).
 */
public class JsonReader {
    /**
     * Three forms of path part: [n] is an array index, ["name"] is a quoted name that may contain
     * slashes, and a bare name runs up to the next / or [.
     */
    private static final Pattern PATH_PART = Pattern.compile("\\[(\\d+)]|\\[\"([^\"]*)\"]|([^/\\[]+)");

    private final ReaderSettings settings;
    private final List<DataItem> items = new ArrayList<DataItem>();

    public JsonReader(ReaderSettings settings) {
        this.settings = settings;
    }

    public List getItems() {
        return items;
    }

    /**
     * With paths (path to name), each item holds just those values, read below its element; the
     * element's own path gives its whole JSON text. Without, it holds the element's fields. With
     * rawValues, scalars keep their JSON text.
     */
    public void read(String json, Map paths, String repeatPath, boolean rawValues) throws ProviderException {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException ex) {
            throw Errors.create("500", "Invalid JSON: {0}", Utils.errorMessage(ex));
        }
        // Removing /json leaves the path below the root. /json/Documents gives /Documents, and
        // /json alone gives an empty path, for which find returns the root itself.
        JsonElement found = find(root, repeatPath.substring("/json".length()));
        if (found == null) {
            // A missing repeat element adds no items and raises no error.
            return;
        }
        for (JsonElement element : found.isJsonArray() ? found.getAsJsonArray() : List.of(found)) {
            DataItem item = new DataItem(settings.columns);
            if (paths != null && !paths.isEmpty()) {
                for (Object path : paths.keySet()) {
                    // Each path is cut to the part below the repeat path, so a path equal to the
                    // repeat path yields an empty path and the element itself.
                    JsonElement value = find(element, ((String) path).substring(repeatPath.length()));
                    item.setValue((String) paths.get(path), value == element ? element.toString() : text(value, rawValues));
                }
            } else {
                addFields(item, "", element, rawValues, true);
            }
            // rawElementName stores the element's whole JSON text in one more column, alongside
            // the parsed values.
            if (settings.rawElementName != null) {
                item.setValue(settings.rawElementName, element.toString());
            }
            items.add(item);
        }
    }

    private void addFields(DataItem item, String name, JsonElement element, boolean rawValues, boolean top) {
        String prefix = top ? "" : name + settings.separator;
        // The top object is always split into fields. Nested objects are split only with flatten;
        // otherwise they reach the last branch and keep their JSON text.
        if (element.isJsonObject() && (top || settings.flatten)) {
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                addFields(item, prefix + field.getKey(), field.getValue(), rawValues, false);
            }
        } else if (element.isJsonArray() && settings.flatten) {
            JsonArray array = element.getAsJsonArray();
            Vector scalars = new Vector();
            for (JsonElement entry : array) {
                if (entry.isJsonPrimitive() || entry.isJsonNull()) {
                    scalars.add(text(entry, rawValues));
                }
            }
            // An all-scalar array, the empty one included, becomes one Vector value; for example,
            // tags ["a","b"] stores a list under tags.
            if (scalars.size() == array.size()) {
                item.setValue(key(name), scalars);
            }
            // Runs only when some entry is an object or array. Entries are then named by index,
            // such as items, the separator, then 0.
            for (int i = 0; i < array.size() && scalars.size() < array.size(); i++) {
                addFields(item, prefix + i, array.get(i), rawValues, false);
            }
        } else {
            item.setValue(key(name), text(element, rawValues));
        }
    }

    private String key(String name) {
        // Lowercases the whole joined name, prefix included.
        return settings.lowercaseKeys ? name.toLowerCase() : name;
    }

    private static String text(JsonElement value, boolean rawValues) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // The string abc gives abc, or "abc" with its quotes when rawValues is set. Objects and
        // arrays always give their JSON text.
        return value.isJsonPrimitive() && !rawValues ? value.getAsString() : value.toString();
    }

    /**
     * Walks a path such as "/a/b/0", "/tags[0]" or "/[\"first name\"]" below an element.
     */
    static JsonElement find(JsonElement element, String path) {
        Matcher part = PATH_PART.matcher(path);
        while (element != null && part.find()) {
            String name = part.group(1) != null ? part.group(1) : Utils.defaultIfNull(part.group(2), part.group(3));
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                // An index must be numeric and below the array size, or the walk ends with null. A
                // name on an array, or any part on a primitive, ends it the same way.
                element = Utils.isNumeric(name) && Integer.parseInt(name) < array.size() ? array.get(Integer.parseInt(name)) : null;
            } else {
                element = element.isJsonObject() ? element.getAsJsonObject().get(name) : null;
            }
        }
        return element;
    }
}
