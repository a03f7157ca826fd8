package in.raltevik.payment.sdk;

import java.util.HashMap;

/**
 * The card flow's session. Every field the flow uses is in CommonTransactionSession; this adds the
 * EMV tags the reader reported for the card, keyed by upper-case hex tag name (e.g. "9F26").
 */
public class TransactionSession extends CommonTransactionSession {

    public HashMap<String, String> tags = new HashMap<>();
}
