/*
 * Callback that receives a device serial number as a string.
 */
package in.raltevik.payment.sdk.app;

public interface SerialNumberInterface {

    void onResult(String deviceSno);
}
