package in.raltevik.payment.sdk;

/**
 * Build information of the SDK, printed by TransactionListAdapter.
 */
public class InfoClass {
    // The SDK version the requests send as app_version.
    public String hash = "4.0.20";
}
