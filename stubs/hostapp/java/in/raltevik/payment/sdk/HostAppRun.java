// Stand-in for a host app, run by `bash tools/start.sh` under Robolectric: it starts the payment host
// stand-in, keys the VM30 reader stand-in, starts the screen named in start.properties with the extras a
// host app passes, presents the card when the reader asks for one, prints what the screen shows at each
// step and the result the caller receives, and stops.
package in.raltevik.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vanstone.vm20sdk.api.CardReaderApi;
import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HostAppRun {
    private static final String READER = "00:1B:10:30:00:01";
    private final Properties p = new Properties();
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        String file = System.getenv().getOrDefault("START_FILE", "stubs/hostapp/start.properties");
        try (FileReader in = new FileReader(file)) {
            p.load(in);
        }
        Application app = RuntimeEnvironment.getApplication();
        HostStub.placeDevice(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (HostStub host = HostStub.start()) {
            System.out.println("[host] payment host stand-in on 127.0.0.1:" + host.port);
            host.keyTerminal(app, p.getProperty("TID"), p.getProperty("MID"), p.getProperty("TOKEN"));
            TerminalParameters.getInstance().setMerchantName(p.getProperty("MERCHANT_NAME"));
            PaymentManager.getInstance().setMacAddress(READER);
            SystemApi.switchOn(READER);
            System.out.println("[reader] keyed and switched on");

            String screen = p.getProperty("screen", "PaymentActivity");
            Activity activity;
            if (screen.equals("PaymentActivity")) {
                Intent intent = new Intent(app, PaymentActivity.class)
                        .putExtra("TRANSACTION_TYPE", Integer.parseInt(p.getProperty("TRANSACTION_TYPE")))
                        .putExtra("AMOUNT", Integer.parseInt(p.getProperty("AMOUNT")))
                        .putExtra("SUCCESS_DISMISS_TIMEOUT", Long.parseLong(p.getProperty("SUCCESS_DISMISS_TIMEOUT", "3000")))
                        .putExtra("KEY_EXCHANGE_STATUS", true).putExtra("AEPS_KEY_EXCHANGE_STATUS", true);
                for (String extra : new String[]{"MOBILE_NUMBER", "TOKEN", "TID", "MID", "MERCHANT_NAME"}) {
                    intent.putExtra(extra, p.getProperty(extra));
                }
                activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
            } else if (screen.equals("LoginActivity")) {
                activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
                ((EditText) activity.findViewById(R.id.inputUsername)).setText(p.getProperty("login.username"));
                ((EditText) activity.findViewById(R.id.inputPassword)).setText(p.getProperty("login.password"));
                show(activity);
                activity.findViewById(R.id.btn_next).performClick();
            } else {
                // the session a terminal login leaves: its transaction sets
                ApiResponse.TransactionSets sets = new ApiResponse().new TransactionSets();
                for (String set : p.getProperty("txn_sets", "").split(",")) {
                    ApiResponse.TransactionSets.class.getField(set.trim()).set(sets, true);
                }
                TerminalParameters.getInstance().setTerminalTxnSets(sets);
                activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            }

            boolean presented = false;
            long quietSince = System.currentTimeMillis();
            for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && !activity.isFinishing(); ) {
                // the main looper's clock follows the real one, so the screen's timers run
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                Thread.sleep(25);
                if (show(activity)) quietSince = System.currentTimeMillis();
                if (!presented && LcdApi.getScreen().toLowerCase().contains("card")) {
                    presentCard();
                    presented = true;
                }
                if (!screen.equals("PaymentActivity") && System.currentTimeMillis() - quietSince > 5000) break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing()) {
                Intent result = shadowOf(activity).getResultIntent();
                System.out.println("[result] code " + shadowOf(activity).getResultCode());
                if (result != null && result.getExtras() != null) {
                    for (String key : result.getExtras().keySet()) {
                        System.out.println("[result] " + key + " = " + result.getExtras().get(key));
                    }
                }
            }
        }
    }

    private void presentCard() {
        String type = p.getProperty("card.type", "chip");
        String pan = p.getProperty("card.pan");
        String expiry = p.getProperty("card.expiry");
        String pin = p.getProperty("card.pin");
        boolean magstripe = type.equals("magstripe");
        String serviceCode = magstripe ? (pin == null ? "101" : "100") : "201";
        HashMap<String, String> tags = new HashMap<>();
        if (!magstripe) {
            String[] app = pan.startsWith("4") ? new String[]{"A0000000031010", "VISA"}
                    : pan.startsWith("5") ? new String[]{"A0000000041010", "MASTERCARD"} : new String[]{"A0000005241010", "RUPAY"};
            tags.put("4F", app[0]);
            tags.put("50", Utils.bytes2HexString(app[1].getBytes()));
            tags.put("5F34", "01");
            tags.put("82", "1980");
            tags.put("8E", "0000000000000000" + (pin == null ? "1E03" : "4203") + "1F00");
            tags.put("9F36", "0001");
        }
        CardReaderApi.presentCard(magstripe ? CardReaderApi.MAGSTRIPE : type.equals("contactless") ? CardReaderApi.CONTACTLESS
                : CardReaderApi.CHIP, pan, expiry, null, pan + "=" + expiry + serviceCode + "0000000000", tags, pin);
        System.out.println("[reader] " + type + " card " + pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) + " presented");
    }

    /** Prints the visible texts of the screen (and of a dialog on top of it) when they changed. */
    private boolean show(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            text.append(" || dialog:");
            collect(dialog.getWindow().getDecorView(), text);
        }
        String reader = LcdApi.getScreen().trim();
        String screen = text + (reader.isEmpty() ? "" : " || reader: " + reader.replace('\n', ' '));
        if (screen.equals(lastScreen)) return false;
        lastScreen = screen;
        System.out.println("[screen] " + screen);
        return true;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString().trim();
            if (!t.isEmpty()) text.append(text.length() == 0 ? "" : " | ").append(t.replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
