package app.statistic;

import android.content.Context;

/**
 * Starts the app's statistics session.
 */
public class SessionTracker {

    public void startSession(Context context) {
        session.SessionManager.getInstance().start();
    }
}
