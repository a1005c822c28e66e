package host;

/**
 * The host that the app's modules run in.
 */
public interface HostContext {
}
