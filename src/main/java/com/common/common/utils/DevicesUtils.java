package com.common.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DevicesUtils {

    /** The country of the SIM card, else of the device's locale, in upper case. */
    public static String getRegion(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony != null ? telephony.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region)) {
            region = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return region.toUpperCase(Locale.ENGLISH);
    }
}
