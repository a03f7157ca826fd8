package in.raltevik.payment.sdk.aeps;

import java.util.HashMap;

/**
 * Outcome of an AEPS transaction or merchant authentication sent by CommonPaymentManager.
 */
public interface AepsTransactionListener {

    void transactionSuccess(HashMap<String, String> data, String message);

    void transactionFailed(String message, String transactionId);

    void transactionStarted();

    void keyExchangeRequired(String message);

    void transactionCompleted(String message);
}
