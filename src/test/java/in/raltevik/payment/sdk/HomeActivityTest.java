/*
 * Drives HomeActivity under Robolectric against a host process started by HostStub, with a
 * terminal session stored in TerminalParameters as a login leaves it. The first test checks three
 * things: the home totals come from the host's records for today, the terminal's transaction sets
 * decide the menus, and a menu option starts PaymentActivity. That payment is then run through
 * amount entry and a card swipe, and the home totals are fetched again. The second test checks the
 * account tab, the support dialog, and that a confirmed logout clears the session. Each test gets
 * its own host from setUp, closed in tearDown.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * These ids and the token are registered with the host and stored locally in setUp, so both
     * sides hold the same session.
     */
    private static final String TID = "10000010";
    private static final String MID = "200000000000010";
    private static final String TOKEN = "home-token";
    private HostStub host;

    /**
     * Polls up to 400 times, advancing the main looper's clock by 20 ms and sleeping 10 ms each
     * round so replies from the host on other threads can arrive. That is about 4 s real time and
     * 8 s looper time before assertTrue fails. The other test classes reuse it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the session is stored, because HostStub.start repoints the SDK's URLs and
        // rebuilds ApiClient.
        host = HostStub.start();
        // Registers the terminal, token and merchant name with the host, matching what is stored
        // locally below.
        host.post("/stub/terminal", "{\"tid\":\"" + TID + "\",\"mid\":\"" + MID + "\",\"token\":\"" + TOKEN
                + "\",\"merchant_name\":\"Corner Store\"}");
        // The session a login stores
        PaymentManager.getInstance().init(app, status -> { });
        TerminalParameters terminal = TerminalParameters.getInstance();
        // Cleared first so values left by an earlier test, such as a MAC address or other
        // transaction sets, do not carry over.
        terminal.clearAll();
        terminal.setTid(TID);
        terminal.setMid(MID);
        terminal.setLoginToken(TOKEN);
        terminal.setMerchantName("Corner Store");
        terminal.setKeyExchangeCompleted(true);
        // TransactionSets is an inner class of ApiResponse and needs an enclosing instance. These
        // three sets are what the first test expects to yield the POS menu (Purchase, Refund) and
        // the UPI menu.
        ApiResponse.TransactionSets sets = new ApiResponse().new TransactionSets();
        sets.pos_sales = true;
        sets.pos_refund = true;
        sets.upi_sales = true;
        terminal.setTerminalTxnSets(sets);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Asks the host for a UPI QR through the SDK's own Retrofit interface, synchronously, and
     * returns the transaction id the host assigns; it stays unpaid until pay is called.
     */
    private String upiQr(String amount) throws Exception {
        UpiRequest request = new UpiRequest();
        request.tid = TID;
        request.amount = amount;
        return ApiClient.getInstance().apiInterface.getUpiQrCode(request).execute().body().transaction_id;
    }

    /**
     * Tells the host the payer paid this QR, which turns it into a completed sale in the host's
     * records.
     */
    private void pay(String upiTransactionId) throws Exception {
        host.post("/stub/upi/pay", "{\"transactionId\":\"" + upiTransactionId + "\",\"action\":\"pay\"}");
    }

    /**
     * Collects the text of the view with the given id from each child of the row, in child order,
     * so displayed titles can be compared as a list.
     */
    private static List<String> titles(ViewGroup row, int id) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            titles.add(((TextView) row.getChildAt(i).findViewById(id)).getText().toString());
        }
        return titles;
    }

    @Test
    public void homeShowsTodaysTotalsFromTheHostAndTheTerminalsMenusAndAnOptionRunsItsPaymentToTheResult() throws Exception {
        // Today at the host: one QR paid, one still waiting for its payer (not a sale yet)
        pay(upiQr("150.00"));
        // Left unpaid here and paid only after the card payment, so only the refreshed totals may
        // include it.
        String waiting = upiQr("20.00");

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View home = activity.getSupportFragmentManager().findFragmentById(R.id.home_frame_container).getView();
        TextView total = home.findViewById(R.id.transactionStatsTotal);
        // Totals load asynchronously; at this point only the paid 150.00 QR counts, hence a count
        // of 1.
        waitFor(() -> total.getText().toString().contains("150.00"));
        assertEquals("1", ((TextView) home.findViewById(R.id.totalTrxnCount)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.totalVoidCount)).getText().toString());
        assertEquals(R.id.navigation_home, activity.navigation.getSelectedItemId());

        // The terminal's sets give the POS and UPI menus; picking POS shows its options
        RecyclerView groups = home.findViewById(R.id.group_rv);
        // The first group row holds the menus, in the order POS, UPI.
        ViewGroup menus = groups.getChildAt(0).findViewById(R.id.group_menus);
        assertEquals(List.of("POS", "UPI"), titles(menus, R.id.menu_title));
        menus.getChildAt(0).performClick();
        // The options are filled after the click, so the test waits until both POS options exist.
        waitFor(() -> ((ViewGroup) groups.getChildAt(0).findViewById(R.id.group_options)).getChildCount() == 2);
        ViewGroup options = groups.getChildAt(0).findViewById(R.id.group_options);
        assertEquals(List.of("Purchase", "Refund"), titles(options, R.id.option_title));

        // Purchase starts PaymentActivity for type 0 in token mode, with the stored session and no amount
        options.getChildAt(0).performClick();
        // Started for a result; the request code is how HomeActivity recognises the payment's
        // reply.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_PAYMENT, started.requestCode);
        Intent payment = started.intent;
        assertEquals(0, payment.getIntExtra("TRANSACTION_TYPE", -1));
        assertEquals(TOKEN, payment.getStringExtra("TOKEN"));
        assertNull(payment.getStringExtra("LOGIN_ID"));

        // The payment asks for its amount, then reads the card and returns the result
        HostStub.placeDevice(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // keyTerminal also re-registers the terminal at the host with the test TLK and stores the
        // same TID, MID and token again.
        host.keyTerminal(RuntimeEnvironment.getApplication(), TID, MID, TOKEN);
        PaymentManager.getInstance().setMacAddress(CardJobsTest.Bench.READER);
        SystemApi.switchOn(CardJobsTest.Bench.READER);
        // Built from the very intent HomeActivity started, so it sees the same extras.
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container) instanceof AmountFragment);
        AmountFragment amount = (AmountFragment) pay.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
        assertEquals(View.GONE, pay.findViewById(R.id.splash).getVisibility());
        amount.edit_text_amount.setText("250.75");
        amount.btn_next.performClick();
        // The swipe must come only after the reader's LCD prompts for a card.
        waitFor(() -> LcdApi.getScreen().contains("card"));
        CardJobsTest.Bench.swipe(CardJobsTest.VISA, null);
        waitFor(() -> pay.findViewById(R.id.button_done_transaction) != null && pay.findViewById(R.id.button_done_transaction).isShown());
        pay.findViewById(R.id.button_done_transaction).performClick();
        waitFor(pay::isFinishing);
        // On Done the payment finishes with result code 1 and the entered amount as a string
        // extra.
        assertEquals(1, shadowOf(pay).getResultCode());
        assertEquals("250.75", shadowOf(pay).getResultIntent().getStringExtra("amount"));

        // Back from the payment, the totals are asked for again
        pay(waiting);
        // The result is handed to HomeActivity by hand with the same intent and code, since
        // Robolectric does not pass it between the two activities itself.
        shadowOf(activity).receiveResult(payment, 1, shadowOf(pay).getResultIntent());
        // 420.75 = 150.00 + 250.75 + 20.00: the first QR, the card sale and the QR paid just
        // before, three transactions in all.
        waitFor(() -> total.getText().toString().contains("420.75"));
        assertEquals("3", ((TextView) home.findViewById(R.id.totalTrxnCount)).getText().toString());
    }

    @Test
    public void accountShowsTheTerminalAndSupportAndLogoutClearsTheSession() throws Exception {
        // Set before logout so the test can check that logout keeps it.
        TerminalParameters.getInstance().setMacAddress("00:1B:10:30:00:01");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Selecting the tab replaces the fragment in home_frame_container with AccountFragment.
        activity.navigation.setSelectedItemId(R.id.navigation_account);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.home_frame_container) instanceof AccountFragment);
        View account = activity.getSupportFragmentManager().findFragmentById(R.id.home_frame_container).getView();
        assertEquals("Corner Store", ((TextView) account.findViewById(R.id.merchantName)).getText().toString());
        assertEquals(MID, ((TextView) account.findViewById(R.id.merchantId)).getText().toString());
        assertEquals(TID, ((TextView) account.findViewById(R.id.terminalId)).getText().toString());

        // Support shows the contacts from the host's support path
        ListView nav = account.findViewById(R.id.accountNavList);
        // The first entry of the account list opens support; its dialog text comes from the host,
        // so the test waits for the dialog.
        nav.performItemClick(nav.getChildAt(0), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Phone: 1800-000-000"));
        ShadowDialog.getLatestDialog().dismiss();

        // Logout, once confirmed, clears the session (the reader's MAC stays) and opens PaymentActivity
        account.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation first; the session is cleared only through the positive
        // button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared values read back as empty strings.
        assertEquals("", TerminalParameters.getInstance().getLoginToken());
        assertEquals("", TerminalParameters.getInstance().getTid());
        assertEquals("00:1B:10:30:00:01", TerminalParameters.getInstance().getMacAddress());
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
