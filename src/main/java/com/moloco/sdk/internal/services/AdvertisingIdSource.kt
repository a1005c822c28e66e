package com.moloco.sdk.internal.services

/**
 * Where the advertising ID comes from.
 */
public interface AdvertisingIdSource {
    fun fetchAdvertisingId(): AdvertisingIdResult
}

/**
 * The advertising ID, or the word that tracking is limited.
 */
public sealed class AdvertisingIdResult {
    public object LimitedAdTracking : AdvertisingIdResult()

    public data class AdvertisingIdValue(val id: String) : AdvertisingIdResult()
}
