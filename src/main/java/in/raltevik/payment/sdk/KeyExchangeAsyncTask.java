package in.raltevik.payment.sdk;

/**
 * Runs KeyExchange's chain (TMK, TMK ack, DUKPT, DUKPT ack); the network steps run asynchronously.
 */
public class KeyExchangeAsyncTask extends KeyExchange {

    public KeyExchangeAsyncTask(String authorization, KeyExchangeListener keyExchangeListener) {
        super(authorization, keyExchangeListener);
    }

    public void execute() {
        getTmk();
    }
}
