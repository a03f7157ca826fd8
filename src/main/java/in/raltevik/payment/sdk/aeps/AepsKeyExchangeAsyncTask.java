package in.raltevik.payment.sdk.aeps;

import in.raltevik.payment.sdk.KeyExchangeListener;

/**
 * Runs AepsKeyExchange's chain (key request, then ack); the network steps run asynchronously.
 */
public class AepsKeyExchangeAsyncTask extends AepsKeyExchange {

    public AepsKeyExchangeAsyncTask(String authorization, KeyExchangeListener keyExchangeListener) {
        super(authorization, keyExchangeListener);
    }

    public void execute() {
        startAepsKeyExchange();
    }
}
