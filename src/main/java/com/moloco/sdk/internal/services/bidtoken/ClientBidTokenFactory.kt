/*
 * Builds a device-signal protobuf (ClientBidTokenComponents) and wraps serialized component bytes
 * plus a nonce into a ClientBidToken byte array. buildComponents merges three inputs: the
 * ClientSignals snapshot passed in, device and screen info pulled from the two injected services,
 * and a BidTokenConfig flag that controls one field. Each nested message is built in its own
 * builder and assigned to the outer builder before that is built. Sentinel defaults and enum
 * mappings turn nullable or platform values into proto values. createBidToken is independent of
 * buildComponents and works only on raw byte arrays.
 */
package com.moloco.sdk.internal.services.bidtoken

import android.os.BatteryManager
import com.google.protobuf.ByteString
import com.moloco.sdk.BidToken
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.NetworkConnection
import com.moloco.sdk.internal.services.RingerMode
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.ScreenOrientation
import com.moloco.sdk.internal.services.AdvertisingIdResult
import com.moloco.sdk.internal.services.bidtoken.providers.ClientSignals
import java.util.Date
import java.util.TimeZone

internal class ClientBidTokenFactory(
    val deviceInfoService: DeviceInfoService,
    val screenInfoService: ScreenInfoService,
) : ClientBidTokenComponentsProvider {
    /**
     * Pure assembly with no caching: every call queries both services again and rebuilds every
     * sub-message. The result is a single immutable message.
     */
    override fun buildComponents(
        clientSignals: ClientSignals,
        bidTokenConfig: BidTokenConfig,
    ): BidToken.ClientBidTokenComponents {
        // Both service results are fetched once and reused by the device block below, so all of
        // its fields come from the same snapshot.
        val deviceInfo = deviceInfoService.getDeviceInfo()
        val screenInfo = screenInfoService.getScreenInfo()

        return BidToken.ClientBidTokenComponents
            .newBuilder()
            .apply {
                sdkInfo = BidToken.ClientBidTokenComponents.SdkInfo
                    .newBuilder()
                    .apply {
                        v = clientSignals.sdkVersion
                    }.build()

                memoryInfo = BidToken.ClientBidTokenComponents.MemoryInfo
                    .newBuilder()
                    .apply {
                        lowMemory = clientSignals.memoryInfo.lowMemory
                        threshold = clientSignals.memoryInfo.threshold
                        totalMem = clientSignals.memoryInfo.totalMem
                    }.build()

                dirInfo = BidToken.ClientBidTokenComponents.DirInfo
                    .newBuilder()
                    .apply {
                        freeBytes = clientSignals.dirInfo.freeBytes
                    }.build()

                networkInfo = BidToken.ClientBidTokenComponents.NetworkInfo
                    .newBuilder()
                    .apply {
                        // Missing signal readings are sent as -1 rather than left unset. For
                        // example, a null dBm becomes -1 and a reading of -85 stays -85.
                        dBm = clientSignals.networkInfo.dBm ?: -1
                        extraDBm = clientSignals.networkInfo.extraDBm ?: -1
                        rtt = clientSignals.networkInfo.rtt
                        // The when is exhaustive over NetworkConnection, so a new connection
                        // subtype will not compile until it is mapped here. Cellular details
                        // carried by CellularConnection are dropped and only the type is kept.
                        type = when (clientSignals.networkInfo.connection) {
                            is NetworkConnection.CellularConnection -> BidToken.ClientBidTokenComponents.NetworkInfo.ConnectionType.CELLULAR
                            NetworkConnection.NoNetworkConnection -> BidToken.ClientBidTokenComponents.NetworkInfo.ConnectionType.NO_NETWORK
                            NetworkConnection.WifiConnection -> BidToken.ClientBidTokenComponents.NetworkInfo.ConnectionType.WIFI
                        }
                    }.build()

                batteryInfo = BidToken.ClientBidTokenComponents.BatteryInfo
                    .newBuilder()
                    .apply {
                        level = clientSignals.batteryInfo.level
                        // Matches the raw BatteryManager status codes. Anything else, including
                        // BATTERY_STATUS_UNKNOWN or an out-of-range value, falls to UNKNOWN.
                        status = when (clientSignals.batteryInfo.status) {
                            BatteryManager.BATTERY_STATUS_CHARGING -> BidToken.ClientBidTokenComponents.BatteryInfo.BatteryStatus.CHARGING
                            BatteryManager.BATTERY_STATUS_DISCHARGING -> BidToken.ClientBidTokenComponents.BatteryInfo.BatteryStatus.DISCHARGING
                            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BidToken.ClientBidTokenComponents.BatteryInfo.BatteryStatus.NOT_CHARGING
                            BatteryManager.BATTERY_STATUS_FULL -> BidToken.ClientBidTokenComponents.BatteryInfo.BatteryStatus.FULL
                            else -> BidToken.ClientBidTokenComponents.BatteryInfo.BatteryStatus.UNKNOWN
                        }
                        health = clientSignals.batteryInfo.health
                    }.build()

                advertisingInfo = BidToken.ClientBidTokenComponents.AdvertisingInfo
                    .newBuilder()
                    .apply {
                        // A value sets notAvailable to false and fills ifa, and limited tracking
                        // sets notAvailable to true. Any other result leaves both fields at their
                        // proto defaults, so ifa is never set unless an ID was actually obtained.
                        when (val result = clientSignals.advertisingId) {
                            is AdvertisingIdResult.AdvertisingIdValue -> {
                                notAvailable = false
                                ifa = result.id
                            }

                            AdvertisingIdResult.LimitedAdTracking -> {
                                notAvailable = true
                            }

                            else -> {}
                        }
                    }.build()

                privacy = BidToken.ClientBidTokenComponents.Privacy
                    .newBuilder()
                    .apply {
                        // A null from any of the first four getters leaves that proto field unset
                        // instead of writing a default. usPrivacy is always assigned.
                        clientSignals.privacySettings.isAgeRestrictedUser()?.let { this.ageRestrictedUser = it }
                        clientSignals.privacySettings.isUserConsent()?.let { this.consent = it }
                        clientSignals.privacySettings.isDoNotSell()?.let { this.coppa = it }
                        clientSignals.privacySettings.getTCFConsent()?.let { this.tcf = it }
                        this.usPrivacy = clientSignals.privacySettings.getUsPrivacy()
                    }.build()

                device = BidToken.ClientBidTokenComponents.Device
                    .newBuilder()
                    .apply {
                        make = deviceInfo.make
                        model = deviceInfo.model
                        os = deviceInfo.os
                        osVersion = deviceInfo.osVersion
                        hwVersion = deviceInfo.hwVersion
                        hwv = deviceInfo.hwv
                        devType = if (deviceInfo.isTablet) 5 else 1
                        connectionType = 1
                        // The offset is read for the current instant, so daylight saving is taken
                        // into account. For example, a zone at UTC+5:30 gives 19,800,000 ms /
                        // 60000 = 330.
                        geo = BidToken.ClientBidTokenComponents.Geo
                            .newBuilder()
                            .apply {
                                // Offset from UTC in minutes
                                utc = TimeZone.getDefault().getOffset(Date().time) / 60000
                            }.build()
                        w = screenInfo.width
                        h = screenInfo.height
                        ppi = screenInfo.ppi
                        pxratio = screenInfo.pxRatio
                        language = deviceInfo.language
                        // bootMark is written only when the config flag is on. Otherwise the field
                        // stays unset.
                        if (bidTokenConfig.isBootMarkEnabled) {
                            bootMark = deviceInfo.bootTime.toMicros()
                        }
                        imageOrientation = mapOrientation(clientSignals.deviceState.orientation)
                        // osv comes from a separate service call, not from the deviceInfo snapshot
                        // taken above.
                        osv = deviceInfoService.getOsv()
                        timeZoneOffset = clientSignals.deviceState.timeZoneOffset
                        processors = clientSignals.deviceState.processors
                        devicePerformanceClass = screenInfo.devicePerformanceClass
                        oemId = screenInfo.oemId
                    }.build()

                audioInfo = BidToken.ClientBidTokenComponents.AudioInfo
                    .newBuilder()
                    .apply {
                        ringerMode = mapMuteSwitchState(clientSignals.audioSignal.ringerMode)
                        ringerVolumeLevel = clientSignals.audioSignal.ringerVolumeLevel
                    }.build()

                accessibilityInfo = BidToken.ClientBidTokenComponents.AccessibilityInfo
                    .newBuilder()
                    .apply {
                        closedCaptions = clientSignals.accessibilitySignal.closedCaptions
                        highcontrastText = clientSignals.accessibilitySignal.highContrastText
                        invertColor = clientSignals.accessibilitySignal.invertColor
                        screenReader = clientSignals.accessibilitySignal.screenReader
                    }.build()
            }.build()
    }

    /**
     * Multiplies by one million in Long arithmetic, so 2 becomes 2,000,000. Values above about 9.2
     * trillion overflow silently.
     */
    fun Long.toMicros() = this * 1000000

    /**
     * The when is exhaustive with no else branch, so adding a ScreenOrientation constant forces an
     * update here.
     */
    fun mapOrientation(orientation: ScreenOrientation): BidToken.ClientBidTokenComponents.Device.Orientation {
        return when (orientation) {
            ScreenOrientation.UNKNOWN -> BidToken.ClientBidTokenComponents.Device.Orientation.UNKNOWN
            ScreenOrientation.PORTRAIT -> BidToken.ClientBidTokenComponents.Device.Orientation.PORTRAIT
            ScreenOrientation.LANDSCAPE -> BidToken.ClientBidTokenComponents.Device.Orientation.LANDSCAPE
        }
    }

    /**
     * Takes already-serialized component bytes rather than the message, so the caller decides what
     * goes into components. The secret bytes are stored as the nonce field.
     */
    override fun createBidToken(
        bidTokenComponents: ByteArray,
        secret: ByteArray,
    ): ByteArray =
        BidToken.ClientBidToken
            .newBuilder()
            .apply {
                // ByteString.copyFrom copies the arrays, so mutating either input after this call
                // does not change the token.
                this.nonce = ByteString.copyFrom(secret)
                components = ByteString.copyFrom(bidTokenComponents)
            }.build()
            .toByteArray()

    /**
     * One-to-one mapping from RingerMode to MuteSwitchState. Because it is exhaustive, a new
     * RingerMode constant will not compile until it is mapped.
     */
    fun mapMuteSwitchState(ringerMode: RingerMode): BidToken.ClientBidTokenComponents.AudioInfo.MuteSwitchState =
        when (ringerMode) {
            RingerMode.SILENT -> BidToken.ClientBidTokenComponents.AudioInfo.MuteSwitchState.SILENT
            RingerMode.VIBRATE -> BidToken.ClientBidTokenComponents.AudioInfo.MuteSwitchState.VIBRATE
            RingerMode.NORMAL -> BidToken.ClientBidTokenComponents.AudioInfo.MuteSwitchState.NORMAL
        }
}
