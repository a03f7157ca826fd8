package in.raltevik.payment.sdk;

import android.content.Context;
import android.provider.Settings;

public class TerminalUtils {

    /**
     * The id the host knows this terminal's phone by: Android's ANDROID_ID (apps cannot read the IMEI).
     */
    public static String getImeiNumber(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
