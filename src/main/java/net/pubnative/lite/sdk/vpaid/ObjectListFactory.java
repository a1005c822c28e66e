package net.pubnative.lite.sdk.vpaid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectListFactory {

    /**
     * A new list of the items, in the array's order.
     */
    public static List fromArray(Object[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
