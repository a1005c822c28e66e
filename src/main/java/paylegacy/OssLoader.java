package paylegacy;

import payment.ConfigStore;

/**
 * The legacy pay API.
 */
public class OssLoader implements ConfigStore {
}
