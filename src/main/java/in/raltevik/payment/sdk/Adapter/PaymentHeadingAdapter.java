package in.raltevik.payment.sdk.Adapter;

/**
 * Declared by HomeFragment as a field type only.
 */
public class PaymentHeadingAdapter {
}
