package in.raltevik.payment.sdk;

/**
 * Body of the UPI status call. status "S" means the payment succeeded; error says why it did not.
 */
public class UpiStatusResponse {
    public String status;
    public String error;
}
