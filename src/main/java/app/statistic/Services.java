/*
 * Registry is an eager singleton map from a service type to its provider, filled once in its
 * constructor with one entry for AppsFlyerProvider.
 */
package app.statistic;

import com.common.route.statistic.af.AppsFlyerProvider;
import com.common.route.statistic.af.AppsFlyerStandIn;

import java.util.HashMap;
import java.util.Map;

public class Services {

    /**
     * The providers of outside services, by their type.
     */
    public static class Registry {

        private static final Registry instance = new Registry();

        private final Map<Class<?>, Object> providers = new HashMap<>();

        private Registry() {
            providers.put(AppsFlyerProvider.class, new AppsFlyerStandIn());
        }

        public static Registry getInstance() {
            return instance;
        }

        /**
         * A type without an entry gives null, and type.cast keeps the result typed to the key.
         */
        public <T> T get(Class<T> type) {
            return type.cast(providers.get(type));
        }
    }
}
