/*
 * Runs the UPI dynamic QR transaction (type 20) through PaymentActivity against a HostStub HTTP
 * server that each test starts fresh and closes afterwards. Setup registers the terminal's TID,
 * MID and token with the server. Helpers launch the activity, wait for a part of the QR dialog,
 * read the pending payment the QR created, and make the server pay or decline it. Other helpers
 * check what the activity finishes with: result code 1 with slip data on success, 99 with an error
 * string on failure. Waiting loops pump the main looper between short real sleeps so network
 * threads can progress.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The UPI dynamic QR job (type 20) through PaymentActivity against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpiJobTest {

    private static final String TID = "30000001";
    private HostStub host;
    private PaymentActivity activity;

    @Before
    public void startHost() throws Exception {
        host = HostStub.start();
        host.post("/stub/terminal", "{\"tid\":\"" + TID + "\",\"mid\":\"300000000000001\",\"token\":\"upi-token\"}");
        Application app = RuntimeEnvironment.getApplication();
        HostStub.placeDevice(app);
    }

    @After
    public void stopHost() {
        // The socket may be null if it was never created, for example when the dialog ended in its
        // error state.
        if (activity != null && activity.upiSocket != null) activity.upiSocket.disconnect();
        host.close();
    }

    /** Starts type 20 as a host app does and waits until the dialog shows the given part. */
    private void start(int amount, int part) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("TOKEN", "upi-token").putExtra("TID", TID).putExtra("MID", "300000000000001")
                .putExtra("TRANSACTION_TYPE", 20).putExtra("AMOUNT", amount);
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // part is a view id inside the dialog, such as the QR scan area or the error state.
        await(() -> activity.upiDialog != null && activity.upiDialog.isShowing()
                && activity.upiDialog.findViewById(part).getVisibility() == View.VISIBLE);
    }

    /** Starts type 20 for 123.45 and waits for the QR; returns its transaction id. */
    private String startQr(boolean waitForSocket) throws Exception {
        start(12345, R.id.upiQrCodeScan);
        // 12345 minor units is shown as ₹123.45.
        assertEquals("₹123.45", text(R.id.upi_purchase_amt));
        ImageView qr = activity.upiDialog.findViewById(R.id.upiQrCode);
        assertEquals(300, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        if (waitForSocket) {
            // The count-down starts once the socket has connected with the token and transaction id
            for (int i = 0; i < 400 && !"02:59".equals(text(R.id.upiCountDownTimer)); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertEquals("02:59", text(R.id.upiCountDownTimer));
        }
        // Exactly one pending payment must exist: the one this QR created. Its upi_intent carries
        // am=123.45, and its transaction_id is what pay and the slip lookup use.
        JSONArray pending = new JSONArray(host.get("/stub/upi/pending"));
        assertEquals(1, pending.length());
        assertTrue(pending.getJSONObject(0).getString("upi_intent").contains("am=123.45"));
        return pending.getJSONObject(0).getString("transaction_id");
    }

    private String text(int id) {
        // Reads from the QR dialog, not from the fragment screen.
        return ((TextView) activity.upiDialog.findViewById(id)).getText().toString();
    }

    private View screen() {
        // Returns null until a fragment with a created view is in the container, so callers test
        // screen() != null first.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
        return shown == null ? null : shown.getView();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 passes of 20 ms each. The final assert fails the test when the condition
        // never became true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void pay(String id, String action) throws Exception {
        // The tests pass "pay" or "decline" as action.
        host.post("/stub/upi/pay", "{\"transactionId\":\"" + id + "\",\"action\":\"" + action + "\"}");
    }

    /** The success screen, then Done: the caller gets result 1 with the slip's RRN and invoice number. */
    private void assertPaidResult(String id) throws Exception {
        await(() -> screen() != null && screen().findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        // The stand-in's receipt of this payment: "STATUS success  RRN <rrn>  AUTH ..." and "INVOICE <no>"
        String receipt = host.get("/slip/" + id);
        // DOTALL lets .* span the line break between the RRN line and the INVOICE line. Group 1 is
        // the RRN and group 2 the invoice number.
        Matcher m = Pattern.compile("STATUS success  RRN (\\d+).*\nINVOICE (\\d+)", Pattern.DOTALL).matcher(receipt);
        // The receipt is the failure message, so a non-matching slip is printed.
        assertTrue(receipt, m.find());
        assertEquals(m.group(1), ((TextView) screen().findViewById(R.id.txt_success_transaction_rrn)).getText().toString());
        assertEquals("123.45", ((TextView) screen().findViewById(R.id.txt_success_amount)).getText().toString());
        assertEquals("123.45", ((TextView) screen().findViewById(R.id.amount)).getText().toString());
        assertTrue(!activity.upiDialog.isShowing());
        screen().findViewById(R.id.button_done_transaction).performClick();
        await(activity::isFinishing);
        // Result code 1 is the success result, carrying rrn, invoiceNo, transaction_id, amount and
        // transaction_group.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(m.group(1), result.getStringExtra("rrn"));
        assertEquals(m.group(2), result.getStringExtra("invoiceNo"));
        assertEquals(id, result.getStringExtra("transaction_id"));
        assertEquals("123.45", result.getStringExtra("amount"));
        assertEquals("upi", result.getStringExtra("transaction_group"));
    }

    private void assertFailedResult(String error) throws InterruptedException {
        await(activity::isFinishing);
        // Result code 99 is the failure result, and its error extra names the reason.
        assertEquals(99, shadowOf(activity).getResultCode());
        assertEquals(error, shadowOf(activity).getResultIntent().getStringExtra("error"));
    }

    @Test
    public void paidQrReturnsTheSlipsRrnAndInvoice() throws Exception {
        String id = startQr(true);
        pay(id, "pay");
        assertPaidResult(id);
        // Once the dialog is gone its count-down is too: no timeout poll hides the QR three minutes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(View.VISIBLE, activity.upiDialog.findViewById(R.id.upiQrCodeScan).getVisibility());
    }

    @Test
    public void paidQrWithoutASlipStillSucceeds() throws Exception {
        // The charge slip request fails once: success without RRN and invoice number, and the QR dialog goes
        String id = startQr(true);
        // Makes the next /api/chargeslip request fail once, so the slip fetch after payment fails
        // while the payment itself succeeds.
        host.post("/stub/outage", "{\"path\":\"/api/chargeslip\",\"count\":1}");
        pay(id, "pay");
        await(() -> screen() != null && screen().findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        assertTrue(!activity.upiDialog.isShowing());
        screen().findViewById(R.id.button_done_transaction).performClick();
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getStringExtra("transaction_id"));
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("rrn"));
    }

    @Test
    public void declinedOrUnpaidQrFails() throws Exception {
        // The payer declines: the socket result is not "success"
        pay(startQr(true), "decline");
        assertFailedResult("Transaction Failed");

        // Nobody pays: the count-down ends and three status polls find it still pending
        startQr(true);
        // Runs past the 180 s count-down without any payment, so the status polls keep finding the
        // payment pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertFailedResult("Payment not received yet");
    }

    @Test
    public void cancelFromTheDialogAsksThenTheStatusDecides() throws Exception {
        // The socket cannot connect here, so only the status call can learn that the payer paid
        RaltevikPaymentConstants.SOCKET_URL_UAT = "http://127.0.0.1:" + host.port + "/nowhere";
        // false because the count-down starts only after the socket connects.
        String id = startQr(false);
        pay(id, "pay");
        // Close asks for confirmation first. The negative button keeps the dialog open and the
        // activity running.
        activity.upiDialog.findViewById(R.id.button_upi_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.upiDialog.isShowing() && !activity.isFinishing());

        activity.upiDialog.findViewById(R.id.button_upi_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertPaidResult(id);
        // Process time is shown as seconds, for example "3 sec" or "2.5 sec".
        assertTrue(((TextView) screen().findViewById(R.id.txt_success_process_time)).getText().toString().matches("\\d+(\\.\\d+)? sec"));
    }

    @Test
    public void qrStartedWithoutAnAmountAsksForItFirst() throws Exception {
        // No AMOUNT extra, so AmountFragment is shown before any QR.
        activity = Robolectric.buildActivity(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("TOKEN", "upi-token").putExtra("TID", TID).putExtra("MID", "300000000000001")
                .putExtra("TRANSACTION_TYPE", 20)).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container) instanceof AmountFragment);
        AmountFragment amount = (AmountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
        // The typed "99" is shown as ₹99.0 and returned as "99.0", unlike the intent amount, which
        // is in minor units.
        amount.edit_text_amount.setText("99");
        amount.btn_next.performClick();
        await(() -> activity.upiDialog != null && activity.upiDialog.isShowing()
                && activity.upiDialog.findViewById(R.id.upiQrCodeScan).getVisibility() == View.VISIBLE);
        assertEquals("₹99.0", text(R.id.upi_purchase_amt));

        // Reads the pending payment directly, since startQr expects 123.45.
        pay(new JSONArray(host.get("/stub/upi/pending")).getJSONObject(0).getString("transaction_id"), "pay");
        await(() -> screen() != null && screen().findViewById(R.id.container_summary_view) != null
                && screen().findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        screen().findViewById(R.id.button_done_transaction).performClick();
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("99.0", shadowOf(activity).getResultIntent().getStringExtra("amount"));
    }

    @Test
    public void refusedQrShowsTheErrorAndCloseCancels() throws Exception {
        // Over the stand-in's UPI limit (100000 rupees) upi/dynamic refuses the QR
        start(10000100, R.id.upiErrorState);
        assertEquals(activity.getString(R.string.dynamic_qr_failed), text(R.id.errorStateText));
        // Closing from the error state also asks for confirmation. The positive button ends with
        // "Transaction Cancelled".
        activity.upiDialog.findViewById(R.id.errorStateClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFailedResult("Transaction Cancelled");
    }
}
