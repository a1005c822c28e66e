/*
 * ThirdPartyReporter queues sequence events in PendingEvents under the kind third_party; init and
 * flush both just send what is waiting, and init uses none of its arguments.
 */
package app.statistic;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;

public class ReportHub {

    /**
     * Reports sequence events to the third-party statistics of the back end.
     */
    public static class ThirdPartyReporter {

        private static final ThirdPartyReporter instance = new ThirdPartyReporter();

        public static ThirdPartyReporter getInstance() {
            return instance;
        }

        public static void init(Context context, RequestQueue requestQueue, ExecutorService executor) {
            PendingEvents.flush();
        }

        public static void reportSequence(String eventId, String eventJson) {
            // eventJson must be valid JSON; otherwise parseString throws and nothing is queued.
            PendingEvents.add("third_party", eventId, JsonParser.parseString(eventJson));
        }

        public void flush() {
            PendingEvents.flush();
        }
    }
}
