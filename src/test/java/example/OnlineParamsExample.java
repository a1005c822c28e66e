/*
 * Starts a LocalBackend on a free loopback port that serves a one-parameter config.json from a
 * temp folder, and points the app at it through manifest meta-data. It then runs the app's
 * start-up and prints whether a load state arrived within 15 seconds and the value of
 * welcome_text. Finally it logs and flushes one event and prints every request the back end
 * logged.
 */
package example;

import android.app.Application;
import android.os.Bundle;

import com.common.common.ConfigProvider;
import com.common.route.UserGameHelperRoute;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.common.EventLogger;
import app.statistic.EventUploader;
import backend.LocalBackend;
import core.AppContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it, under Robolectric, against the local back end: start it, wait
 * for the online parameters, read one, log an event. Not part of the test suite; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineParamsExample {

    @Test
    public void run() throws Exception {
        File data = Files.createTempDirectory("backend").toFile();
        Files.write(new File(data, "config.json").toPath(),
                "{\"paramValueMap\":{\"welcome_text\":\"Hello from the back end\"},\"cacheDuration\":600,\"serverVersion\":\"1\"}"
                        .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; url() reads the port actually bound.
        LocalBackend backend = new LocalBackend(0, data);
        backend.start();

        // The app's manifest names the back end.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BACKEND_URL", backend.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // What the app's Application.onCreate does.
        AppContext.init(app);
        EventLogger.setExecutor(app, Executors.newSingleThreadExecutor());

        CountDownLatch loaded = new CountDownLatch(1);
        UserGameHelperRoute.getInstance().addLoadStateCallback(code -> loaded.countDown());
        // await returns false on timeout, so the printed flag tells whether any load-state code,
        // success or failure alike, arrived within 15 seconds.
        System.out.println("online parameters loaded: " + loaded.await(15, TimeUnit.SECONDS));
        System.out.println("welcome_text = " + ConfigProvider.getOnlineConfigParams("welcome_text"));

        EventLogger.logNewEventSimple("example_opened");
        EventUploader.flushUploads();
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the back end has logged a
        // request to /statistics, then prints whatever it has either way.
        for (int i = 0; i < 50 && backend.received().stream().noneMatch(r -> r.get("path").getAsString().equals("/statistics")); i++) {
            Thread.sleep(100);
        }
        System.out.println("the back end received:");
        for (JsonObject request : backend.received()) {
            // Requests carrying ENCODE_DATA show its decoded text; the others, such as the
            // statistics upload, show their raw body.
            System.out.println("  " + request.get("method").getAsString() + " " + request.get("path").getAsString()
                    + (request.has("data") ? " data " + request.get("data").getAsString() : " " + request.get("body").getAsString()));
        }
        backend.stop();
    }
}
