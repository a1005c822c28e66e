package payv3;

import payment.ConfigStore;

/**
 * The third version of the pay API.
 */
public class PayApiV3 implements ConfigStore {
}
