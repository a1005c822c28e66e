package host;

/**
 * The host of the app's views.
 */
public interface ViewHost {
}
