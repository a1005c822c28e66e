/*
 * Unlike ConfigIntParser.parse, a null value stays null rather than becoming "".
 */
package app.common;

public class ValueUtil {

    public static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
