/*
 * Turns the result of a Google Play services advertising ID lookup into an AdvertisingIdResult,
 * with every failure or missing case mapped to LimitedAdTracking.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

public class AdvertisingIdProvider(val context: Context) : AdvertisingIdSource {
    override fun fetchAdvertisingId(): AdvertisingIdResult {
        // Any throwable from the lookup, such as a missing services library or a call from the
        // main thread, becomes null here instead of propagating.
        val advertisingIdInfo = runCatching {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        }.getOrNull()

        // Only a successful lookup with tracking allowed and a non-null ID yields
        // AdvertisingIdValue.
        return when {
            advertisingIdInfo == null -> AdvertisingIdResult.LimitedAdTracking
            advertisingIdInfo.isLimitAdTrackingEnabled -> AdvertisingIdResult.LimitedAdTracking
            else -> advertisingIdInfo.id?.let { AdvertisingIdResult.AdvertisingIdValue(it) }
                ?: AdvertisingIdResult.LimitedAdTracking
        }
    }
}
