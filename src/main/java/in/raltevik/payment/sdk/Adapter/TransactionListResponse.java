package in.raltevik.payment.sdk.Adapter;

/**
 * A home screen menu entry: icon and label.
 */
public class TransactionListResponse {
    private int image;
    private String text;

    public void setImage(int image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }
}
