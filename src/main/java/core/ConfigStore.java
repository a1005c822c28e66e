package core;

/**
 * Listens for the app going to the foreground and to the background.
 */
public interface ConfigStore {
    void onForeground();

    void onBackground();
}
