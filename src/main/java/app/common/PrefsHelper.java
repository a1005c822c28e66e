package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store of the app's earlier versions, read to carry its values over.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "legacy_prefs";

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    public int get(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
