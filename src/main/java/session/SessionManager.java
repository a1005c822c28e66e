package session;

import android.os.SystemClock;

import app.statistic.AppsFlyerReporter;

/**
 * The app's statistics session. It is suspended while the app is in the background; when the app
 * comes back after more than 30 seconds, the flush starts a new session.
 */
public class SessionManager {

    private static final long SESSION_TIMEOUT_MS = 30000L;

    private static final SessionManager instance = new SessionManager();

    private long suspendedAt = -1;

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        suspendedAt = -1;
        AppsFlyerReporter.manualStartSession();
    }

    public synchronized void suspend() {
        suspendedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void flush() {
        if (suspendedAt >= 0 && SystemClock.elapsedRealtime() - suspendedAt > SESSION_TIMEOUT_MS) {
            start();
        }
        suspendedAt = -1;
    }
}
