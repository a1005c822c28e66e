package modules;

/**
 * The app's StartAct: the module that runs first and asks for the switch to the game.
 */
public interface StartModule extends LifecycleModule {
}
