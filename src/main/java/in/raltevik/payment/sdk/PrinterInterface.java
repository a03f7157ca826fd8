package in.raltevik.payment.sdk;

/**
 * Callback type that PrinterManager takes for receipt and bitmap printing.
 */
public interface PrinterInterface {
}
