/*
 * Prints tag and message joined with no separator to standard output, only while the SDK's debug
 * flag is set.
 */
package in.raltevik.payment.sdk.utils;

import in.raltevik.payment.sdk.RaltevikPaymentConstants;

public class LogUtils {
    public static void printLog(String tag,String message){
        if(checkDebugMode()) {
            System.out.println(tag + message);
        }
    }

    public static boolean checkDebugMode(){
        return RaltevikPaymentConstants.getInstance().IS_DEBUG;
    }
}
