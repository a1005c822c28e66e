package modules;

import android.os.Bundle;

/**
 * The app's GameAct: the module that takes over from the start module.
 */
public interface GameModule extends LifecycleModule {
    void preInit();

    void preOnCreateBeforeSuper(Bundle bundle);

    void preOnCreate(Bundle bundle);
}
