package payment;

/**
 * A pay API.
 */
public interface ConfigStore {
}
