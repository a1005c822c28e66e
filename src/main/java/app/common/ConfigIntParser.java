/*
 * Static helpers that turn loose configuration values into strings, ints and booleans, and fall
 * back to the caller's default instead of throwing.
 */
package app.common;

/**
 * Reads configuration values, with a default where a value is missing or malformed.
 */
public class ConfigIntParser {

    private static final String DEFAULT_COMMENT = "1";

    public static String getDefaultComment() {
        return DEFAULT_COMMENT;
    }

    public static String parse(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Surrounding spaces are ignored, while null, empty or non-numeric text, or a number beyond
     * int range, ends in the catch and gives defValue; for example " 42 " gives 42 and "4x" gives
     * defValue.
     */
    public static int parseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean parseBoolean(String value) {
        return toBoolean(value, false);
    }

    /**
     * A Boolean passes through, and anything else is read as trimmed text, so null becomes "" and
     * gets defValue; only 1, true, 0 or false decide the result (the words in any case), so "yes"
     * gives defValue.
     */
    public static boolean toBoolean(Object value, boolean defValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = parse(value).trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        return defValue;
    }

    public static String getStringValue(String value, String defValue) {
        return value == null || value.isEmpty() ? defValue : value;
    }
}
