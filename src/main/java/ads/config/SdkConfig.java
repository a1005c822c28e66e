/*
 * Holds two shared static defaults: an integer level and an empty name array.
 */
package ads.config;

public class SdkConfig {

    public static int defaultLevel = 4;

    public static String[] emptyNames = new String[0];
}
