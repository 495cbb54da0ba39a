/*
 * Stateless static helpers used across the library. They cover null-tolerant string tests and
 * defaults, number parsing that falls back to a default, literal replace and split, {n} templates,
 * and UTF-8, Base64 and URL encoding. They also decode JSON scalars and copy or store DataItem
 * values.
 */
package BraroTix;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String, number and settings helpers shared by the library.
 */
public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyValue(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Null equals only null; a non-null a against a null b gives false.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        // Any other non-empty text, such as yes or 1, gives false, not the default.
        return isNullOrEmpty(value) ? defaultValue : value.equalsIgnoreCase("true");
    }

    public static String booleanToString(boolean value) {
        return String.valueOf(value);
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Null fails on trim and is caught like bad text, so toInt(null, 5), toInt("5x", 5) and
     * toInt("2147483648", 5) all give 5; toInt(" 7 ", 5) gives 7.
     */
    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    public static long toLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    /**
     * Double.parseDouble also accepts forms such as 1e3 and NaN.
     */
    public static double toDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    /**
     * Null text gives null, and an empty search string leaves the text unchanged.
     */
    public static String replace(String text, String search, String replacement) {
        return isNullOrEmpty(text) || isNullOrEmpty(search) ? text : text.replace(search, replacement);
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        // A null prefix throws; a prefix longer than the value makes regionMatches return false.
        return value != null && value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
        // The length check stops the negative offset that a longer suffix would produce.
        return value != null && value.length() >= suffix.length()
                && value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean contains(String value, String part, boolean ignoreCase) {
        return value != null && (ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part));
    }

    /**
     * Null is a null value; unless nullsAsValue is set, so is the text NULL.
     */
    public static boolean isNullValue(String value, boolean nullsAsValue) {
        return value == null || (!nullsAsValue && value.equalsIgnoreCase("NULL"));
    }

    public static boolean isNumeric(String value) {
        // Only digits pass, so signs, decimal points and spaces give false; Character.isDigit also
        // accepts non-ASCII digits.
        if (isNullOrEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on the delimiter taken literally.
     */
    public static String[] split(String value, String delimiter) {
        // Pattern.quote keeps characters such as . or | literal; String.split drops trailing empty
        // parts, so "a,b,," split on "," gives two parts.
        return value.split(Pattern.quote(delimiter));
    }

    public static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plain string order.
     */
    public static int compare(String a, String b) {
        // Null on either side throws; order is by UTF-16 code units, so "Z" sorts before "a".
        return a.compareTo(b);
    }

    /**
     * Replaces {n} with the n-th argument; quotes are kept as written.
     */
    public static String format(String template, Object... args) {
        String text = template;
        for (int i = 0; i < args.length; i++) {
            // Markers are filled in index order, so an argument containing a later marker is
            // filled again: format("{0}", "{1}", "x") gives "{1}" and then "x".
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String errorMessage(Throwable ex) {
        return defaultIfNull(ex.getMessage(), ex.getClass().getName());
    }

    /**
     * Characters other than letters, digits and '_' become '_'.
     */
    public static String toIdentifier(String name) {
        // One underscore per character, so "a-b c" becomes "a_b_c".
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String encodePathSegment(String value) {
        // Form encoding gives + for a space, and here that + becomes %20 for URL paths. A literal
        // + was already encoded as %2B, so it is untouched, and "my db" gives "my%20db".
        return urlEncode(value).replace("+", "%20");
    }

    /**
     * Turns a raw JSON scalar (a quoted string, a number, true, false or null) into its text. Other
     * text comes back unchanged when lenient, and as null otherwise.
     */
    public static String decodeValue(String raw, boolean lenient) {
        try {
            // The whole raw text is read as one JSON value; a quoted "abc" gives abc, and 12 gives
            // 12.
            JsonElement element = JsonParser.parseString(raw);
            // Arrays and objects are not primitives, so they fall through to the lenient rule and
            // come back as raw text or null.
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            // Only the literal text null maps to null here; any other input that parses as JSON
            // null also falls through to the lenient rule.
            if (element.isJsonNull() && raw.trim().equals("null")) {
                return null;
            }
        } catch (RuntimeException ex) {
            // not JSON: handled below
        }
        return lenient ? raw : null;
    }

    /**
     * Copies every value of from into to; an existing value is replaced only when overwrite is set.
     */
    public static void copyProperties(DataItem from, DataItem to, boolean overwrite) {
        for (Object name : from.getColumns().keySet()) {
            // Without overwrite, a target value counts as missing only when getValue returns null.
            if (overwrite || to.getValue((String) name) == null) {
                Object value = from.getValue((String) name);
                // A Vector value gets a fresh Vector, so the two items never share one list; other
                // values are shared as they are.
                to.setValue((String) name, value instanceof Vector ? new Vector((Vector) value) : value);
            }
        }
    }

    /**
     * Stores where a request's error answers hold their message and code, and which status codes
     * mean the request is retried.
     */
    public static void setErrorPaths(DataItem item, String[] messagePaths, String[] codePaths, String[] errorCodePaths,
                                     String[] throttleCodes, String matchType, String successPath, String successValue,
                                     String format) {
        // Each array is stored as one comma-joined setting, so {"a","b"} becomes "a,b"; a null
        // array throws.
        item.set("ErrorMessagePath", String.join(",", messagePaths));
        item.set("ErrorCodePath", String.join(",", codePaths));
        item.set("ThrottleCodes", String.join(",", throttleCodes));
    }
}
