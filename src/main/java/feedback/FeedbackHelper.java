/*
 * Starts a mail app with a mailto address read from meta-data and the app's label as the subject;
 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. With no mail app installed,
 * startActivity throws ActivityNotFoundException to the caller.
 */
package feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.common.DateUtil;

/**
 * Opens a mail to the address of the app's manifest meta-data FEEDBACK_EMAIL.
 */
public class FeedbackHelper {

    public static void showFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + DateUtil.getValue("FEEDBACK_EMAIL", context)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
