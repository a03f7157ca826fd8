/*
 * Shows a toast at once, with time passed to makeText as its duration, such as Toast.LENGTH_SHORT.
 */
package in.raltevik.payment.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastMsg(Context context, String msg,int time) {
        Toast.makeText(context, msg, time).show();
    }

}
