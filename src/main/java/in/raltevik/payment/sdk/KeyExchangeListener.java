package in.raltevik.payment.sdk;

/**
 * Outcome of a key exchange (card keys or AEPS secret key). Each run reports exactly one of the two.
 */
public interface KeyExchangeListener {

    void onSuccess();

    void onFailure(String error);
}
