package listener;

/**
 * Hears that the online parameters were loaded.
 */
public interface ConfigListener {
    void onConfigSuccess();
}
