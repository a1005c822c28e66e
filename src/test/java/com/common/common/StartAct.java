package com.common.common;

import modules.StartModule;

/**
 * The test app's start module, loaded by class name.
 */
public class StartAct extends RecordingModule implements StartModule {
}
