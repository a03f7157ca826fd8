/*
 * Sends in-process broadcasts through LocalBroadcastManager, so only receivers registered in the
 * same app see them. share sends the share type and transaction id, and sessionTimeOut sends a
 * key-reset notice. The String overload of sendTransactionStatus builds a failed response and
 * passes it to the map overload. That overload copies every entry into extras, adds a status
 * default and attaches the key-exchange flags.
 */
package in.raltevik.payment.sdk.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.raltevik.payment.sdk.TerminalParameters;

import java.util.HashMap;

public class ShareUtils {
    /**
     * Values callers pass as type to share; share forwards them as given without checking them.
     */
    public static final String WHATSAPP="whatsapp";
    public static final String EMAIL = "email";
    public static final String SMS ="sms";
    public static final String SESSION_TIMEOUT = "session_timeout";

    public static void share(Context context, String type, String transactionId) {
        System.out.println("ShareType :  " + type);
        System.out.println("TransactionID :  " + transactionId);
        Intent intent = new Intent("SHARE");
        intent.putExtra("type", type);
        intent.putExtra("transaction_id", transactionId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Uses the action "KEY_RESET", not the SESSION_TIMEOUT constant.
     */
    public static void sessionTimeOut(Context context) {
        Intent intent = new Intent("KEY_RESET");
        intent.putExtra("message", "Key Reset");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * A null response still sends the broadcast, but with no extras at all.
     */
    public static void sendTransactionStatus(Context context,HashMap<String,String> response) {
        LogUtils.printLog("ShareUtils",String.valueOf(response));
        Intent intent = new Intent("TRANSACTION_STATUS");
        if (response != null) {
            for (String key : response.keySet()) {
               intent.putExtra(key,response.get(key));
            }
            // The success default applies only when no status was given, so the "failed" set by
            // the String overload is kept.
            if (!response.containsKey("transaction_status"))
                intent.putExtra("transaction_status", "success");

            // Both flags are read from TerminalParameters when the broadcast is built.
            intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());
            intent.putExtra("AEPS_KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getAepsKeyExchangeCompleted());

        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendTransactionStatus(Context context,String errorMessage){
        HashMap<String,String> response = new HashMap<>();
        response.put("error",errorMessage);
        response.put("transaction_status", "failed");
        sendTransactionStatus(context,response);
    }
}
