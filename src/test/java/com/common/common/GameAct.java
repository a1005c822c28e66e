package com.common.common;

import android.os.Bundle;

import modules.GameModule;

/**
 * The test app's game module, loaded by class name.
 */
public class GameAct extends RecordingModule implements GameModule {
    @Override public void preInit() { record("preInit"); }
    @Override public void preOnCreateBeforeSuper(Bundle bundle) { record("preOnCreateBeforeSuper"); }
    @Override public void preOnCreate(Bundle bundle) { record("preOnCreate"); }
}
