/*
 * Looks up string values by key in a table named data inside the local database jsb.sqlite. The
 * database is opened lazily through the nested helper and the handle is kept in a static field for
 * later calls; errors are logged and give a null result.
 */
package app.platform;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.common.LogWriter;

public class KeyValueStore {

    /**
     * Shared by every call; reopened whenever it is null or has been closed.
     */
    private static SQLiteDatabase database;

    public static String getItemValue(Context context, String key) {
        // A null or empty key is logged and returns null without opening the database.
        if (TextUtils.isEmpty(key)) {
            LogWriter.write("COM-SqliteUtil", "" + key);
            return null;
        }

        String result = null;
        try {
            if (database == null || !database.isOpen()) {
                // Creating the helper and asking for a writable database creates the data table on
                // first use through onCreate.
                DatabaseHelper helper = new DatabaseHelper(context);
                database = helper.getWritableDatabase();
                if (database == null || !database.isOpen()) {
                    return result;
                }
                LogWriter.write("COM-SqliteUtil", "getItemValue, 成功打开数据库,mDatabase = " + database);
            }

            String sql = "select value from data where key=?";
            String[] selectionArgs = new String[]{key};
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, selectionArgs);
                // Keeps the first non-null value: a row with a null value lets the next row
                // overwrite it, and any row after a non-null value ends the loop with a log line.
                while (cursor.moveToNext()) {
                    if (result != null) {
                        LogWriter.write("COM-SqliteUtil", "这个key对应的value有多个,只取非空的第一个.");
                        break;
                    }
                    result = cursor.getString(cursor.getColumnIndex("value"));
                }
            } catch (Throwable throwable) {
                // On a query failure the cursor is closed here, with any close error attached as
                // suppressed, before rethrowing; the normal path closes it after the loop.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                }
                throw throwable;
            }
            cursor.close();
        } catch (Exception e) {
            LogWriter.write("COM-SqliteUtil", "" + e.getMessage());
        }

        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, "jsb.sqlite", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One table with key as primary key and a text value, at schema version 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS data(key TEXT PRIMARY KEY,value TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only writes a log line; the schema is left as it is.
            LogWriter.write("COM-SqliteUtil", "Upgrading database from version " + oldVersion + "" + newVersion + ", which will destroy all old data");
        }
    }
}
