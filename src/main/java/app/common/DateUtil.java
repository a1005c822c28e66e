package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static String format(long millis, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /**
     * Calendar days, in the device's time zone, from the day of fromMillis to the day of toMillis.
     */
    public static int daysBetween(long fromMillis, long toMillis) {
        return (int) (dayNumber(toMillis) - dayNumber(fromMillis));
    }

    private static long dayNumber(long millis) {
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), 86400000L);
    }

    /**
     * A value of the app's manifest meta-data, "" when it has none.
     */
    public static String getValue(String name, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return ConfigIntParser.parse(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogWriter.logError("COM-DateUtil", e.getMessage());
        }
        return "";
    }
}
