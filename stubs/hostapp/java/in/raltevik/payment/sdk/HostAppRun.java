// Stand-in for a host app, run by `bash tools/start.sh` under Robolectric: it starts the payment host
// stand-in (or uses one already running), keys the VM30 reader stand-in, starts the screen named in
// start.properties with the Intent extras given there, and then plays the user and the devices: it presents
// the card when the reader asks for one, answers the fingerprint scanner's capture intent as the scanner's
// RD service would (a stand-in: PID XML made from the file), and taps or types the file's steps in order as
// each becomes visible. It prints each screen, toast, broadcast and listener call, and the results.
package in.raltevik.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.PicassoProvider;
import com.vanstone.vm20sdk.api.CardReaderApi;
import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import in.raltevik.payment.sdk.aeps.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class HostAppRun {
    private static final File DEVICE = new File("target/start-device.ser");
    private final Properties p = new Properties();
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Map<Activity, Intent> startedForResult = new HashMap<>();
    private HostStub host;
    private String lastScreen = "";
    private int step = 1, toasts;

    @Test
    public void run() throws Exception {
        String file = System.getenv().getOrDefault("START_FILE", "stubs/hostapp/start.properties");
        try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        Application app = RuntimeEnvironment.getApplication();
        // the app's providers start with it, as on a device
        Robolectric.setupContentProvider(PicassoProvider.class);
        HostStub.placeDevice(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String port = p.getProperty("host.port", "");
        try (HostStub h = port.isEmpty() ? HostStub.start() : HostStub.at(Integer.parseInt(port))) {
            host = h;
            if (!port.isEmpty()) restoreDevice(app);
            System.out.println("[host] payment host stand-in on 127.0.0.1:" + host.port);
            // a start with credentials gives no TOKEN: the reader is keyed under a token of the run's own
            String tid = p.getProperty("TID"), mid = p.getProperty("MID"), token = p.getProperty("TOKEN", "");
            if (token.isEmpty()) token = "run-token";
            if (p.containsKey("login.username")) {
                host.post("/stub/terminal", new JSONObject().put("tid", tid).put("mid", mid).put("token", token)
                        .put("username", p.getProperty("login.username")).toString());
            }
            host.keyTerminal(app, tid, mid, token);
            TerminalParameters terminal = TerminalParameters.getInstance();
            terminal.setMerchantName(p.getProperty("MERCHANT_NAME"));
            // the session a terminal login leaves: its transaction sets and key exchange flags
            ApiResponse.TransactionSets sets = new ApiResponse().new TransactionSets();
            for (String set : p.getProperty("txn_sets", "").split(",")) {
                if (!set.isBlank()) ApiResponse.TransactionSets.class.getField(set.trim()).set(sets, true);
            }
            terminal.setTerminalTxnSets(sets);
            terminal.setKeyExchangeCompleted(Boolean.parseBoolean(p.getProperty("KEY_EXCHANGE_STATUS", "true")));
            terminal.setAepsKeyExchangeCompleted(Boolean.parseBoolean(p.getProperty("AEPS_KEY_EXCHANGE_STATUS", "false")));

            Set<BluetoothDevice> bonded = new HashSet<>();
            for (String reader : p.getProperty("reader.bonded", "").split(",")) {
                if (reader.isBlank()) continue;
                String[] nameAndAddress = reader.trim().split("\\s+");
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(nameAndAddress[1]);
                shadowOf(device).setName(nameAndAddress[0]);
                bonded.add(device);
                SystemApi.switchOn(nameAndAddress[1]);
            }
            shadowOf(adapter).setBondedDevices(bonded);
            String reader = p.getProperty("reader.address", "");
            PaymentManager.getInstance().setMacAddress(reader);
            if (!reader.isEmpty()) SystemApi.switchOn(reader);
            System.out.println("[reader] keyed" + (reader.isEmpty() ? "; no reader address stored" : " and switched on at " + reader));

            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("[broadcast] " + intent.getAction() + " " + extras(intent));
                }
            }, filter("TRANSACTION_STATUS", "SHARE", "KEY_RESET"));

            Intent intent = new Intent(app, Class.forName(getClass().getPackage().getName() + "." + p.getProperty("screen", "PaymentActivity")));
            for (String key : p.stringPropertyNames()) {
                if (key.matches("[A-Z0-9_]+") && !p.getProperty(key).isEmpty()) extra(intent, key, p.getProperty(key));
            }
            if (intent.hasExtra("LOGIN_ID")) {
                PaymentManager.getInstance().setPasswordResetListener(new PasswordResetListener() {
                    @Override
                    public void onPasswordReset(PasswordRule passwordRule, PasswordCallback passwordCallback) {
                        System.out.println("[listener] onPasswordReset");
                    }

                    @Override
                    public void onPasswordResetSuccess() {
                        System.out.println("[listener] onPasswordResetSuccess");
                    }

                    @Override
                    public void onPasswordResetFailed(String msg) {
                        System.out.println("[listener] onPasswordResetFailed: " + msg);
                    }
                });
            }
            try {
                start(intent, false);
            } catch (RuntimeException e) {
                stopped(e);
                return;
            }
            if (screens.peek() instanceof LoginActivity) {
                ((TextView) screens.peek().findViewById(R.id.inputUsername)).setText(p.getProperty("login.username"));
                ((TextView) screens.peek().findViewById(R.id.inputPassword)).setText(p.getProperty("login.password"));
            }

            boolean presented = false;
            long quietSince = System.currentTimeMillis();
            for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && !screens.isEmpty(); ) {
                Activity top = screens.peek();
                try {
                    // the main looper's clock follows the real one, so the screen's timers run
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                    Thread.sleep(25);
                    if (show(top) | toast() | follow(top) | doStep(top)) quietSince = System.currentTimeMillis();
                    if (!presented && LcdApi.getScreen().toLowerCase().contains("card")) {
                        presentCard();
                        presented = true;
                    }
                } catch (RuntimeException e) {
                    stopped(e);
                    break;
                }
                if (top.isFinishing()) {
                    finished();
                } else if (!(top instanceof PaymentActivity) && System.currentTimeMillis() - quietSince > 5000) {
                    break;
                }
            }
            if (!port.isEmpty()) saveDevice(app);
        }
    }

    /** Where the SDK stopped with an exception, e.g. in ChallengeClass's certificate check. */
    private static void stopped(RuntimeException e) {
        System.out.println("[result] stopped: " + e + " at " + e.getStackTrace()[0]);
    }

    /** What the SDK stored on the device (TerminalParameters), kept between runs on one host as a device keeps it. */
    private static void saveDevice(Application app) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(DEVICE))) {
            out.writeObject(new HashMap<>(app.getSharedPreferences("terminal_parameters", 0).getAll()));
        }
    }

    @SuppressWarnings("unchecked")
    private static void restoreDevice(Application app) throws Exception {
        if (!DEVICE.exists()) return;
        SharedPreferences.Editor editor = app.getSharedPreferences("terminal_parameters", 0).edit();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(DEVICE))) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) in.readObject()).entrySet()) {
                if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
                else if (e.getValue() instanceof Long) editor.putLong(e.getKey(), (Long) e.getValue());
                else editor.putString(e.getKey(), (String) e.getValue());
            }
        }
        editor.commit();
    }

    private static void extra(Intent intent, String key, String value) {
        if (key.equals("TRANSACTION_TYPE") || key.equals("AMOUNT")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (key.equals("SUCCESS_DISMISS_TIMEOUT")) {
            intent.putExtra(key, Long.parseLong(value));
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) text.append(key).append('=').append(intent.getExtras().get(key)).append(' ');
        }
        return text.toString().trim();
    }

    private void start(Intent intent, boolean forResult) throws ClassNotFoundException {
        // a copy, as the system hands a started screen its own
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), new Intent(intent))
                .setup().get();
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " started");
        if (forResult) startedForResult.put(activity, intent);
        screens.push(activity);
    }

    /** The result of the finished screen, handed to the screen that asked for it. */
    private void finished() {
        Activity done = screens.pop();
        Intent result = shadowOf(done).getResultIntent();
        System.out.println("[result] " + done.getClass().getSimpleName() + " code " + shadowOf(done).getResultCode());
        if (result != null && result.getExtras() != null) {
            for (String key : result.getExtras().keySet()) System.out.println("[result] " + key + " = " + result.getExtras().get(key));
        }
        Intent request = startedForResult.remove(done);
        // Screens here come from Robolectric.buildActivity, so no system hands a finished screen's
        // result back. It is delivered by hand, only to a screen that started it for a result and
        // only while that screen is still on the stack.
        if (request != null && !screens.isEmpty()) shadowOf(screens.peek()).receiveResult(request, shadowOf(done).getResultCode(), result);
    }

    /** What the top screen started: a screen of the SDK runs next; the fingerprint scanner answers its capture. */
    private boolean follow(Activity top) throws Exception {
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next == null) return false;
        ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
        boolean wantsResult = forResult != null && forResult.intent.filterEquals(next);
        if (wantsResult) shadowOf(top).getNextStartedActivityForResult();
        if (Tools.RD_SERVICE_CAPTURE.equals(next.getAction())) {
            String errCode = p.getProperty("pid.errCode", "0");
            System.out.println("[scanner] fingerprint captured, errCode " + errCode);
            shadowOf(top).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", "<?xml version=\"1.0\"?><PidData>"
                    + "<Resp errCode=\"" + errCode + "\" errInfo=\"" + p.getProperty("pid.errInfo", "Capture Success")
                    + "\" fCount=\"1\" fType=\"2\" nmPoints=\"38\" qScore=\"72\" />"
                    + "<DeviceInfo dpId=\"STANDIN.DP\" rdsId=\"STANDIN.RDS\" rdsVer=\"1.0\" mi=\"M1\" mc=\"CERT\" dc=\"DC-1\" />"
                    + "<Skey ci=\"20301231\">U0tFWQ==</Skey><Hmac>SE1BQw==</Hmac><Data type=\"X\">REFUQQ==</Data></PidData>"));
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // the system's permission dialog, where the user allows what is asked
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            System.out.println("[screen] permissions granted: " + String.join(", ", asked.requestedPermissions));
            // The int array is left all zeros, and 0 is PackageManager.PERMISSION_GRANTED. Every
            // requested permission is therefore reported granted, whereas the system dialog lets
            // the user refuse each one.
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        } else if (next.getComponent() != null && next.getComponent().getClassName().startsWith(getClass().getPackage().getName())) {
            start(next, wantsResult);
        } else {
            System.out.println("[screen] started " + next);
        }
        return true;
    }

    /** The next step of the file, "tap <text>" or "type <view id> <text>", once its view shows. */
    private boolean doStep(Activity top) {
        String s = p.getProperty("step." + step, "").trim();
        if (s.isEmpty()) return false;
        String[] words = s.split("\\s+", 3);
        boolean tap = words[0].equals("tap");
        String text = tap ? s.substring(3).trim() : words.length < 3 ? "" : words[2];
        int id = tap ? 0 : top.getResources().getIdentifier(words[1], "id", top.getPackageName());
        Predicate<View> match = v -> v instanceof TextView
                && (tap ? ((TextView) v).getText().toString().trim().equals(text) : v.getId() == id);
        // a view that a tap reaches goes before one with the same text that it does not, e.g. a title
        List<View> windows = windows(top);
        View view = find(windows, match.and(HostAppRun::tappable));
        if (view == null) view = find(windows, match);
        String otp = text.contains("{otp}") ? otp() : "";
        if (view == null || otp == null) return false;
        System.out.println("[step] " + s);
        step++;
        if (tap) {
            tap(view);
        } else {
            ((TextView) view).setText(text.replace("{otp}", otp));
        }
        return true;
    }

    /** The OTP the host stand-in sent to login.username (the SMS's part), or null while none is pending. */
    private String otp() {
        try {
            return new JSONObject(host.get("/stub/otp?user=" + p.getProperty("login.username"))).getString("otp");
        } catch (IOException | org.json.JSONException e) {
            return null;
        }
    }

    /** Whether the view, or a view that holds it, is clickable or a list row. */
    private static boolean tappable(View view) {
        return tapTarget(view) != null;
    }

    /** The view, or the nearest one that holds it, that is clickable or a list row; null if none is. */
    private static View tapTarget(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) return v;
        }
        return null;
    }

    /** Taps the view, or the list row or clickable view that holds it; a drop-down's shown item opens its list. */
    private static void tap(View view) {
        View v = tapTarget(view);
        if (v == null) {
            view.performClick();
        } else if (v.isClickable()) {
            v.performClick();
        } else if (v.getParent() instanceof Spinner) {
            ((Spinner) v.getParent()).performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        }
    }

    /** The showing pop-ups (a drop-down's list) and dialogs, newest first, then the screen. */
    private static List<View> windows(Activity top) {
        List<View> windows = new ArrayList<>();
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(top.getWindowManager())).getViews();
        for (int i = added.size() - 1; i >= 0; i--) {
            int type = ((WindowManager.LayoutParams) added.get(i).getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) windows.add(added.get(i));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) windows.add(dialogs.get(i).getWindow().getDecorView());
        }
        windows.add(top.getWindow().getDecorView());
        return windows;
    }

    private static View find(List<View> windows, Predicate<View> match) {
        for (View window : windows) {
            View found = find(window, match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean toast() {
        if (ShadowToast.shownToastCount() == toasts) return false;
        toasts = ShadowToast.shownToastCount();
        System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        return true;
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

    /** Prints the visible texts of the screen (and of the dialogs on top of it) when they changed. */
    private boolean show(Activity activity) {
        StringBuilder text = new StringBuilder();
        List<View> windows = windows(activity);
        collect(windows.get(windows.size() - 1), text);
        for (int i = windows.size() - 2; i >= 0; i--) {
            text.append(" || dialog:");
            collect(windows.get(i), text);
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
