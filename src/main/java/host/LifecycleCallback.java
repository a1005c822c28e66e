package host;

/**
 * The host activity's own handling of a lifecycle call, for a module to run when it wants it.
 */
public interface LifecycleCallback<T> {
    T execute();
}
