package online.torranor;

/**
 * The outcome of one sync: whether the server sent new parameters (remote) or confirmed the cache.
 */
public class ConfigResult {

    public final boolean remote;

    public ConfigResult(boolean remote) {
        this.remote = remote;
    }
}
