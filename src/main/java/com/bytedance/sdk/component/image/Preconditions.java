/*
 * Returns its argument unchanged, throwing a message-less NullPointerException when it is null.
 */
package com.bytedance.sdk.component.image;

import androidx.annotation.Nullable;

public final class Preconditions {

    public static <T> T checkNotNull(@Nullable T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
