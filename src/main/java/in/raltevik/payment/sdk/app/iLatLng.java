package in.raltevik.payment.sdk.app;

/**
 * A location as BaseApp.ILatLngAction reports it.
 */
public interface iLatLng {
}
