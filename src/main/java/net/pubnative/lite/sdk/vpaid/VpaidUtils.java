/*
 * Builds a raw List from four arguments through ObjectListFactory.
 */
package net.pubnative.lite.sdk.vpaid;

import java.util.List;

public final class VpaidUtils {
    public static List listOf(Object item1, Object item2, Object item3, Object item4) {
        // Array order matches argument order, item1 first.
        return ObjectListFactory.fromArray(new Object[]{item1, item2, item3, item4});
    }

}
