/*
 * Callbacks the SDK uses to drive the host app through a card transaction: start, tap and card
 * detection, amount and PIN prompts, pin-pad updates, key exchange and multiple-AID selection,
 * followed by success or failure and the transaction list.
 */
package in.raltevik.payment.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public interface TransactionListener {
    void onTransactionStarted();
    void onMobilePaymentRequest();
    void onSecondTapRequest();
    void onSecondTapDetected();
    void onCardDetected(int cardType, String network, String cardType3, String cardNumber);
    void onRequestAmount();
    void onRequestInputPIN();
    void dismissPinpad();
    void refreshPinpadLayout(int minPinLength, int maxPinLength, int bypassEnabled, String cardNumber);
    void keyExchangeRequired();
    void processMultiAID(String[] aids, int cardType, int mode);
    /**
     * This overload returns an int to the SDK instead of only being notified.
     */
    int processMultiAID(String[] aids);
    void updatePinpad(int text);
    void onTransactionFailure(String reason, String transactionId);
    void onTransactionSuccess(HashMap<String, String> responseTags, String message);
    void showTransactionList(ArrayList<TransactionModel> transactions);
    void onCancelTransactionButtonEnable(boolean enable);
}
