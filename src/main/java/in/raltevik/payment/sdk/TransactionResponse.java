package in.raltevik.payment.sdk;

import java.util.ArrayList;

/**
 * Body of the transaction list calls: the transactions found, in "docs".
 */
public class TransactionResponse {
    public ArrayList<TransactionModel> docs;
}
