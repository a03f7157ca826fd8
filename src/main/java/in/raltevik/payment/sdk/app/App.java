/*
 * Supplies fixed device answers and a background SDK start-up. The serial is always "vm30",
 * location is always null, and a launcher change always reports false. initSdk calls the payment
 * manager's init only when it is not yet initialized; otherwise it reports success straight away.
 */
package in.raltevik.payment.sdk.app;

import android.content.Context;

import in.raltevik.payment.sdk.CommonPaymentManager;
import in.raltevik.payment.sdk.PaymentManager;

public class App extends BaseApp {


    @Override
    public void getDeviceSerial(Context context, SerialNumberInterface sni) {
        System.out.println("DeviceSno : vm30");
        sni.onResult("vm30");
    }

    @Override
    public void getLocation(Context context, ILatLngAction ila) {
        ila.onLocation(null);
    }

    @Override
    public void setLauncher(Context context, String sourcePkg, String cls, LauncherInterface li) {
        li.onResult(false);
    }


    public void initSdk(final Context context, final CommonPaymentManager.SdkInitialize si) {

        // Runs on a new thread, so the callback si is invoked off the caller's thread in every
        // case, including on failure.
        new Thread(()-> {

            try {

                if (!PaymentManager.getInstance().isSdkIntialized()) {

                    PaymentManager.getInstance().init(context, si);

                } else {

                    si.onResult(true);

                }


            } catch (Exception e) {

                e.printStackTrace();
                System.out.println("Err :  " + e.getMessage());
                si.onResult(false);
            }
        }).start();
    }
}
