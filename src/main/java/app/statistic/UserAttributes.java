package app.statistic;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's properties, as the attributed events reported them; the latest value of each wins.
 */
public class UserAttributes {

    private static final Map<String, Object> attributes = new HashMap<>();

    static synchronized void put(Map<String, Object> properties) {
        attributes.putAll(properties);
    }

    public static synchronized Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }
}
