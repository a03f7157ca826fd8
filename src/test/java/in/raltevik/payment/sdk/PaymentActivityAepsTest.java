package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import in.raltevik.payment.sdk.aeps.AepsDetectFragment;
import in.raltevik.payment.sdk.aeps.Tools;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityAepsTest {

    private static final String TID = "10000001";
    private static final String TOKEN = "merchant-token";
    private static final String IINS = "[{\"IIN\":\"607094\",\"BankName\":\"First Bank\"},{\"IIN\":\"508534\",\"BankName\":\"Second Bank\"}]";
    private static final String MERCHANT_UID = "234123412346";

    private HostStub host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = HostStub.start();
        // As on a device, Retrofit hands its callbacks to the main thread.
        ApiClient client = ApiClient.getInstance();
        client.retrofit = client.retrofit.newBuilder().callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
        client.apiInterface = client.retrofit.create(ApiInterface.class);
        host.post("/stub/terminal", "{\"tid\":\"" + TID + "\",\"mid\":\"200000000000001\",\"token\":\"" + TOKEN + "\"}");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TerminalParameters.getInstance().init(app);
        PaymentManager.getInstance().isNavigateFromSDK = true;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void merchantAuthenticationJobExchangesTheAepsKeyThenAuthenticatesTheMerchant() throws Exception {
        PaymentActivity activity = start(28);
        View view = screen(activity).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_aeps_select_aadhaar).getVisibility());

        typeAadhaar(view, MERCHANT_UID);
        scan(activity, pid("0", "Success"));

        waitFor(() -> ((TextView) view.findViewById(R.id.aeps_txt_status_message)).getText().toString().equals("Authentication Success"));
        String terminal = host.get("/stub/terminal?tid=" + TID);
        assertTrue(terminal, terminal.contains("\"aeps_key_exchange_completed\":true") && terminal.contains("\"merchant_authenticated_today\":true"));
        assertTrue(TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
        assertEquals(32, TerminalParameters.getInstance().getSecretKey().length());

        view.findViewById(R.id.aeps_button_done_transaction).performClick();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(1, shadow.getResultCode());
        assertEquals(TerminalParameters.getInstance().getMerchantAuthRRN(), shadow.getResultIntent().getStringExtra("rrn"));
    }

    // ---------------------------------------------------------------------------------------------

    private PaymentActivity start(int type, String... extras) throws Exception {
        Intent intent = new Intent(app, PaymentActivity.class)
                .putExtra("TOKEN", TOKEN).putExtra("TID", TID).putExtra("MID", "200000000000001")
                .putExtra("TRANSACTION_TYPE", type).putExtra("IIN", IINS);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].equals("AMOUNT")) {
                intent.putExtra("AMOUNT", Integer.parseInt(extras[i + 1]));
            } else {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        waitFor(() -> activity.isFinishing() || (screen(activity) != null && screen(activity).getView() != null));
        return activity;
    }

    private static AepsDetectFragment screen(PaymentActivity activity) {
        return (AepsDetectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
    }

    private static void typeAadhaar(View view, String number) {
        ((TextView) view.findViewById(R.id.edit_aadhaar_number)).setText(number);
        view.findViewById(R.id.button_submit_aadhaar).performClick();
    }

    /** Picks the scanner model, then answers the launched capture intent as the scanner app does. */
    private void scan(PaymentActivity activity, String pidXml) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        RaltevikPaymentConstants.getInstance().setLocation(new Location("test"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(capture);
        assertEquals(Tools.RD_SERVICE_CAPTURE, capture.intent.getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", pidXml));
    }

    private static String pid(String errCode, String errInfo) {
        return "<?xml version=\"1.0\"?><PidData><Resp errCode=\"" + errCode + "\" errInfo=\"" + errInfo
                + "\" fCount=\"1\" fType=\"2\" nmPoints=\"38\" qScore=\"72\" />"
                + "<DeviceInfo dpId=\"TEST.DP\" rdsId=\"TEST.RDS\" rdsVer=\"1.0\" mi=\"M1\" mc=\"CERT\" dc=\"DC-1\" />"
                + "<Skey ci=\"20301231\">U0tFWQ==</Skey><Hmac>SE1BQw==</Hmac><Data type=\"X\">REFUQQ==</Data></PidData>";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
