/*
 * Callback for printer outcomes: a failure signal and a download result flag.
 */
package in.raltevik.payment.sdk;

public interface PrinterStatusInterface {
    public void printerFailed();
    public void downloadStatus(boolean status);
}
