/*
 * Drives LifecycleManager by hand on a plain Activity. It checks that each ...2 call reaches the
 * current module, and that the notifier moves control from StartAct to GameAct. Both modules
 * append their calls to the static RecordingModule.calls list. The list is shared, so it is
 * cleared before each phase.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.common.common.GameAct;
import com.common.common.RecordingModule;
import com.common.common.StartAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.common.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {

    @Test
    public void forwardsToTheCurrentModuleAndSwitchesToTheGame() {
        TestHost.start();
        RecordingModule.calls.clear();
        // The activity is built but not set up, so only the manager's ...2 calls drive the
        // modules.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LifecycleManager.attach(activity);
        LifecycleManager manager = LifecycleManager.getInstance();
        assertTrue(manager.isAttached());
        assertTrue(manager.getModule() instanceof StartAct);

        // The lambdas are the super calls that the manager runs. The expected order shows
        // GameAct's pre-hooks wrapped around StartAct.onCreate.
        manager.onCreate2(new Bundle(), () -> null);
        manager.onResume2(() -> null);
        assertTrue(manager.onKeyDown2(KeyEvent.KEYCODE_BACK, null, () -> true));
        assertEquals(Arrays.asList("GameAct.preInit", "GameAct.preOnCreateBeforeSuper", "StartAct.onCreate",
                "GameAct.preOnCreate", "StartAct.onResume", "StartAct.onKeyDown"), RecordingModule.calls);

        StartAct start = (StartAct) manager.getModule();
        TextView view = new TextView(activity);
        // StartAct's notifier puts the given view in as the activity's content view.
        start.notifier.onContentView(view);
        assertSame(view, shadowOf(activity).getContentView());

        RecordingModule.calls.clear();
        // Switching pauses StartAct, then brings GameAct through create, start, resume and window
        // focus in that order.
        start.notifier.onSwitchToGame();
        assertTrue(manager.getModule() instanceof GameAct);
        assertEquals(Arrays.asList("StartAct.onPause", "GameAct.onCreate", "GameAct.onStart",
                "GameAct.onResume", "GameAct.onWindowFocusChanged"), RecordingModule.calls);

        RecordingModule.calls.clear();
        manager.onPause2(() -> null);
        manager.onStop2(() -> null);
        ((GameAct) manager.getModule()).notifier.onSwitchToGame();
        assertEquals(Arrays.asList("GameAct.onPause", "GameAct.onStop"), RecordingModule.calls);

        // Attaching again detaches the module that is current at that moment.
        LifecycleManager.attach(activity);
        assertTrue(RecordingModule.calls.contains("GameAct.onDetachedFromActivity"));
    }
}
