/*
 * Drives PaymentActivity end to end under Robolectric for each card transaction type, with a real
 * HTTP round trip to a HostStub server. Bench prepares Bluetooth, location, the HostStub and a
 * keyed terminal, then rebuilds ApiClient so every request's path and body is copied into `sent`.
 * Each test builds a launch intent and starts the activity, then waits until the card screen shows
 * its close control. It then presents a card through CardReaderApi.presentCard, waits for the
 * success or failure summary and presses Done. Assertions compare the result intent's extras with
 * the ISO fields in `sent` and with the HostStub's record fetched over HTTP. Bench.until idles the
 * main looper between polls so callbacks and replies from other threads can settle.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vanstone.vm20sdk.api.CardReaderApi;
import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each card job as a host app runs it: PaymentActivity started with the stored-token extras, a card
 * presented to the reader stand-in, the host stand-in answering, the result the caller receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    /**
     * Card numbers shared with CardRulesTest; the swipe and insert helpers build track data from
     * them. The masked form checked on results keeps the first six and last four digits, e.g.
     * 411111XXXXXX1111.
     */
    static final String VISA = "4111111111111111", MASTER = "5413330089010434", RUPAY = "6071530000000011";
    /**
     * Ids placed in tag 4F of an inserted chip card; the retry test presents an id outside these
     * two and gets "Card not supported".
     */
    static final String VISA_AID = "A0000000031010", RUPAY_AID = "A0000005241010";

    /**
     * JUnit makes a new instance for each test, so each test gets its own Bench. PaymentManager,
     * RaltevikPaymentConstants and ApiClient are singletons, though, and keep whatever a test
     * leaves in them.
     */
    private final Bench bench = new Bench();
    /**
     * Set by start() or by tests that build the activity themselves; screen(), isShown() and
     * text() all read through it, so it must point at the current activity.
     */
    private PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        bench.setUp();
    }

    @After
    public void tearDown() {
        bench.tearDown();
    }

    /** Terminal, reader, host stand-in and a recorder of every request the SDK sends; shared with CardRulesTest. */
    static final class Bench {
        /**
         * The same TID, MID and TOKEN are keyed into the host in setUp and sent as launch extras,
         * and record() queries the host's transactions by this TID.
         */
        static final String TID = "10000001", MID = "200000000000001", TOKEN = "merchant-token", READER = "00:1B:10:30:00:01";
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Entries are {path without "/api/", body}. The list is synchronized because the
         * interceptor adds entries from OkHttp threads while the test thread reads them. Iteration
         * in sent(path) still locks it explicitly, since a synchronized list does not guard
         * iteration.
         */
        final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());
        /**
         * Started afresh in every setUp and closed in tearDown; tests post to its /stub/ paths to
         * queue outages, set account balances and decline card ranges.
         */
        HostStub host;

        void setUp() throws Exception {
            // Turns on the shadow Bluetooth adapter before the reader address is handed to
            // PaymentManager and SystemApi.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            RaltevikPaymentConstants.getInstance().setLocation(HostStub.placeDevice(app));
            // Cleared because the constants singleton outlives a test; the retry test checks the
            // CRN_U it generates and must not see one left by an earlier test.
            RaltevikPaymentConstants.getInstance().CRN_U = null;
            host = HostStub.start();
            host.keyTerminal(app, TID, MID, TOKEN);
            PaymentManager.getInstance().setMacAddress(READER);
            SystemApi.switchOn(READER);
            ApiClient api = ApiClient.getInstance();
            // Rebuilds Retrofit with an interceptor that writes each request body into an okio
            // Buffer and records the path and body before proceeding, so the request still reaches
            // the host. A request with no body is recorded as an empty string. For example, a POST
            // to /api/status/abc is recorded as "status/abc".
            api.retrofit = api.retrofit.newBuilder().client(api.httpClientBuilder.addInterceptor(chain -> {
                Buffer body = new Buffer();
                if (chain.request().body() != null) chain.request().body().writeTo(body);
                sent.add(new String[]{chain.request().url().encodedPath().replace("/api/", ""), body.readUtf8()});
                return chain.proceed(chain.request());
            }).build()).build();
            // Recreated so that apiInterface is bound to the rebuilt Retrofit and its
            // interceptor-carrying client rather than the one it was first built from.
            api.apiInterface = api.retrofit.create(ApiInterface.class);
        }

        void tearDown() {
            // Cancels any card read still waiting on the reader before the host goes away.
            CardReaderApi.Cancel_Api();
            host.close();
        }

        /** Bodies the SDK sent to an API path ("send", "complete", "status/<id>" as "status", ...). */
        List<JsonObject> sent(String path) {
            List<JsonObject> bodies = new ArrayList<>();
            synchronized (sent) {
                for (String[] r : sent) {
                    // Matches the exact path or the path followed by "/", so "status" catches
                    // "status/<id>", while a path such as "statuses" would not match.
                    if (r[0].equals(path) || r[0].startsWith(path + "/")) {
                        // An empty body becomes an empty object; any other body is parsed and must
                        // be a JSON object, or getAsJsonObject throws.
                        bodies.add(r[1].isEmpty() ? new JsonObject() : JsonParser.parseString(r[1]).getAsJsonObject());
                    }
                }
            }
            return bodies;
        }

        JsonObject lastIso(String path) {
            List<JsonObject> bodies = sent(path);
            // Takes the last recorded body for the path and its iso_data object; with nothing sent
            // to that path, get(-1) throws.
            return bodies.get(bodies.size() - 1).getAsJsonObject("iso_data");
        }

        /** The stand-in's record of a transaction. */
        JsonObject record(String id) throws Exception {
            // Lists the host's transactions for this terminal's TID and returns the one whose _id
            // matches; no match fails with an AssertionError.
            for (com.google.gson.JsonElement r : JsonParser.parseString(host.get("/stub/transactions?tid=" + TID)).getAsJsonArray()) {
                if (r.getAsJsonObject().get("_id").getAsString().equals(id)) return r.getAsJsonObject();
            }
            throw new AssertionError("no record " + id);
        }

        static void until(BooleanSupplier done) throws InterruptedException {
            // Up to 600 rounds, each idling the main looper and then sleeping 20 ms: about 12 s of
            // sleep plus idle time. A condition already true returns without idling.
            for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("timed out", done.getAsBoolean());
        }

        /**
         * AMOUNT is in minor units: 12345 shows as 123.45. Both key-exchange flags are true; the
         * key-exchange test sets the first one to false to reach startKeyExchange.
         */
        Intent launch(int type, int amount) {
            return new Intent(app, PaymentActivity.class).putExtra("TOKEN", TOKEN).putExtra("TID", TID).putExtra("MID", MID)
                    .putExtra("KEY_EXCHANGE_STATUS", true).putExtra("AEPS_KEY_EXCHANGE_STATUS", true)
                    .putExtra("TRANSACTION_TYPE", type).putExtra("AMOUNT", amount);
        }

        static void swipe(String pan, String pin) {
            // Presents a magstripe card with expiry 2812 and both tracks built from pan. The
            // service code in track 2 is "201" without a PIN and "206" with one, and pin is passed
            // as the last argument. For example, swipe(VISA, null) gives track 2
            // "4111111111111111=28122011234567890".
            CardReaderApi.presentCard(CardReaderApi.MAGSTRIPE, pan, "2812", "B" + pan + "^TEST/CARDHOLDER^28122010000",
                    pan + "=2812" + (pin == null ? "201" : "206") + "1234567890", null, pin);
        }

        /** A chip card of application aid whose CVM list asks for an online PIN. */
        static void insert(String pan, String aid, String pin) {
            // Tag values are hex strings; the two text tags are converted with Utils.str2HexStr,
            // and 4F carries aid, which decides whether the card is supported.
            Map<String, String> tags = new HashMap<>();
            tags.put("4F", aid);
            tags.put("50", Utils.str2HexStr("TEST CARD"));
            tags.put("5F20", Utils.str2HexStr("TEST/CARDHOLDER"));
            tags.put("5F34", "01");
            tags.put("82", "3800");
            tags.put("8E", "000000000000000042031E031F00");
            tags.put("9F10", "06010A03A00000");
            tags.put("9F36", "0010");
            // No track 1 for a chip card; track 2 always carries service code 201 here, whatever
            // pin is.
            CardReaderApi.presentCard(CardReaderApi.CHIP, pan, "2812", null, pan + "=28122011234567890", tags, pin);
        }
    }

    // ---- the activity as the host app sees it

    private PaymentActivity start(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // The card screen is ready once CardDetectFragment has a view and its close control is
        // visible. Every card presentation in these tests happens after this wait.
        Bench.until(() -> screen() != null && screen().getView() != null && isShown(R.id.close_txn));
        return activity;
    }

    private CardDetectFragment screen() {
        // The cast fails with ClassCastException while another fragment, such as AmountFragment,
        // fills the frame.
        return (CardDetectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
    }

    private boolean isShown(int id) {
        return screen().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** Waits for the summary, presses its Done button and returns what the caller receives. */
    private Intent result(boolean success) throws InterruptedException {
        // Waits for the matching summary, clicks its Done button and waits until the activity
        // finishes. The result code is 1 on success and 99 on failure.
        Bench.until(() -> isShown(success ? R.id.container_summary_view : R.id.container_summary_failed_view));
        screen().getView().findViewById(success ? R.id.button_done_transaction : R.id.button_failed_done).performClick();
        Bench.until(activity::isFinishing);
        assertEquals(success ? 1 : 99, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private Intent purchase(String pan, int amount) throws Exception {
        // Type 0 with a swiped card and no PIN; the purchase must succeed.
        start(bench.launch(0, amount));
        Bench.swipe(pan, null);
        return result(true);
    }

    /** Runs a swiped job of type through the activity and checks what the caller and the host's record say. */
    private void swipedJob(int type, int amount, String pan, String pin, String hostType) throws Exception {
        start(bench.launch(type, amount));
        Bench.swipe(pan, pin);
        Intent out = result(true);

        assertEquals(hostType, out.getStringExtra("transaction_type"));
        // amount / 100.0 goes through String.valueOf, so 50000 is expected as "500.0" and 7500 as
        // "75.0".
        assertEquals(String.valueOf(amount / 100.0), out.getStringExtra("amount"));
        // The result reports "true" exactly when the swipe carried a PIN.
        assertEquals(pin != null ? "true" : "false", out.getStringExtra("pin_verified_status"));
        JsonObject record = bench.record(out.getStringExtra("transaction_id"));
        // The host's type and status are joined so one assertion checks both, e.g. "refund
        // success".
        assertEquals(hostType + " success", record.get("transaction_type").getAsString() + " " + record.get("status").getAsString());
        assertEquals(amount / 100.0, record.get("amount").getAsDouble(), 0);
    }

    // ---- one test a job

    @Test
    public void magstripePurchaseMakesTheHostRoundTrip() throws Exception {
        Intent out = purchase(VISA, 12345);

        // 12345 minor units appear on the success screen as 123.45 and in the host record as
        // 123.45.
        assertEquals("123.45", text(R.id.txt_success_amount));
        assertEquals("sales", out.getStringExtra("transaction_type"));
        assertEquals("411111XXXXXX1111", out.getStringExtra("masked_pan"));
        assertEquals("false", out.getStringExtra("pin_verified_status"));
        JsonObject record = bench.record(out.getStringExtra("transaction_id"));
        assertEquals("success", record.get("status").getAsString());
        assertEquals(123.45, record.get("amount").getAsDouble(), 0);
        // The rrn and approval code the caller receives must equal the host record's rrn and
        // auth_code.
        assertEquals(record.get("rrn").getAsString(), out.getStringExtra("rrn"));
        assertEquals(record.get("auth_code").getAsString(), out.getStringExtra("approval_code"));
        // A normal swipe sends DE22 901; the fallback swipe in the retry test sends 801.
        assertEquals("901", bench.lastIso("send").get("DE22").getAsString());
    }

    @Test
    public void aPurchaseGoesOnWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, bench.launch(0, 2500)).setup();
        activity = controller.get();
        Bench.until(() -> screen() != null && screen().getView() != null && isShown(R.id.close_txn));
        // The card is presented only after recreation, so the recreated activity must pick up the
        // same purchase; 2500 comes back as "25.0".
        activity = controller.recreate().get(); // e.g. the device is turned
        Bench.until(() -> screen() != null && screen().getView() != null && isShown(R.id.close_txn));
        Bench.swipe(VISA, null);
        assertEquals("25.0", result(true).getStringExtra("amount"));
    }

    @Test
    public void chipPurchaseWithPinCompletesWithTheCardsCertificate() throws Exception {
        start(bench.launch(0, 2500));
        Bench.insert(VISA, VISA_AID, "1234");
        Intent out = result(true);

        assertEquals("true", out.getStringExtra("pin_verified_status"));
        JsonObject send = bench.sent("send").get(0);
        // The first send of a chip card with an online PIN carries both DE52 and DE55.
        assertTrue(send.getAsJsonObject("iso_data").has("DE52") && send.getAsJsonObject("iso_data").has("DE55"));
        // An approved chip purchase makes exactly one completion call.
        assertEquals(1, bench.sent("complete").size());
        JsonObject record = bench.record(out.getStringExtra("transaction_id"));
        assertEquals("success", record.get("status").getAsString());
        // The tc extra must equal the certificate stored in the host's record.
        assertEquals(out.getStringExtra("tc"), record.get("transaction_certificate").getAsString());
    }

    @Test
    public void chipCompletionThatKeepsFailingEndsInStatusCheckThenReversal() throws Exception {
        // Ten queued failures on /api/complete cover all four completion calls below, so every
        // completion fails.
        bench.host.post("/stub/outage", "{\"path\":\"/api/complete\",\"count\":10}");
        start(bench.launch(0, 2500));
        Bench.insert(VISA, VISA_AID, "1234");
        Intent out = result(false);

        // doComplete(3, false): three tries, doStatusCheck(5) finds it pending, doComplete(1, true), reversal "68"
        assertEquals(4, bench.sent("complete").size());
        assertEquals(1, bench.sent("status").size());
        assertEquals("68", bench.lastIso("reversal").get("DE39").getAsString());
        assertEquals("Transaction reversed", out.getStringExtra("error"));
        // The first completion body carries the transaction id, which leads to the host record
        // marked as reversed.
        String id = bench.sent("complete").get(0).get("transaction_id").getAsString();
        assertTrue(bench.record(id).get("is_reversed").getAsBoolean());
    }

    @Test
    public void cashAtPosOnAMasterCard() throws Exception {
        // Type 1 is cash at POS; 50000 minor units are expected as "500.0".
        swipedJob(1, 50000, MASTER, null, "cash_at_pos");
    }

    @Test
    public void purchaseWithCashbackOnARupayCard() throws Exception {
        // The activity starts every card job with a tip (other amount) of 0, so the cashback is 0
        swipedJob(2, 20000, RUPAY, null, "purchase_with_cashback");
        // The same DE54 value appears in CardRulesTest for a type 2 Rupay swipe whose other amount
        // is 0.
        assertEquals("9090356D000000000000", bench.lastIso("send").get("DE54").getAsString());
    }

    @Test
    public void refundOnAVisaCard() throws Exception {
        swipedJob(4, 7500, VISA, null, "refund");
    }

    @Test
    public void microAtmWithdrawalWithAPin() throws Exception {
        swipedJob(5, 100000, RUPAY, "4321", "cash_withdrawal");
        // Type 5 is sent in the "microatm" group, with a PIN, so pin_verified_status is "true".
        assertEquals("microatm", bench.sent("send").get(0).get("transaction_group").getAsString());
    }

    @Test
    public void balanceEnquiryShowsTheSignedBalanceFromDe54() throws Exception {
        // Gives this Rupay card a negative balance, which should come back with identifier D and a
        // "- " prefix.
        bench.host.post("/stub/account", "{\"pan\":\"" + RUPAY + "\",\"balance\":-250.75}");
        List<Intent> told = new ArrayList<>();
        // Counts TRANSACTION_STATUS local broadcasts; each balance enquiry should send exactly
        // one.
        LocalBroadcastManager.getInstance(bench.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { told.add(intent); }
        }, new IntentFilter("TRANSACTION_STATUS"));
        // Type 8 is started with an amount of 0.
        start(bench.launch(8, 0));
        Bench.insert(RUPAY, RUPAY_AID, "1234");
        Intent out = result(true);

        // The balance enquiry is sent with processing code 311000 and a zero amount.
        assertEquals("311000", bench.lastIso("send").get("DE03").getAsString());
        assertEquals("000000000000", bench.lastIso("send").get("DE04").getAsString());
        assertEquals("D", out.getStringExtra("balance_identifier"));
        // The balance text is "- " then any non-digits, such as a currency symbol, then 250.75.
        assertTrue(out.getStringExtra("balance_amount").matches("- \\D*250\\.75"));
        assertEquals(out.getStringExtra("balance_amount"), text(R.id.txt_success_amount));
        // The same text must appear on the success screen and on the reader's LCD.
        assertEquals(out.getStringExtra("balance_amount"), LcdApi.getScreen().trim());
        assertEquals(1, told.size());

        // A swiped card's balance is told once too
        start(bench.launch(8, 0));
        Bench.swipe(RUPAY, "1234");
        assertEquals(out.getStringExtra("balance_amount"), result(true).getStringExtra("balance_amount"));
        assertEquals(2, told.size());
    }

    @Test
    public void ncmcBalanceEnquiryGoesStraightToTheReaderAndReadsTheTappedCard() throws Exception {
        // Type 11 goes straight to the reader, so the LCD prompt is already showing once the card
        // screen is ready.
        start(bench.launch(11, 0));
        assertTrue(LcdApi.getScreen().contains("Insert, swipe or tap card"));
        Map<String, String> tags = new HashMap<>();
        tags.put("4F", RUPAY_AID);
        // A contactless tap with only tag 4F and no PIN.
        CardReaderApi.presentCard(CardReaderApi.CONTACTLESS, RUPAY, "2812", null, RUPAY + "=28122011234567890", tags, null);
        Intent out = result(true);

        assertEquals("balance_enquiry_ncmc", out.getStringExtra("transaction_type"));
        assertEquals("contactless", out.getStringExtra("card_type"));
    }

    @Test
    public void voidListsTodaysTransactionsAndVoidsThePickedOne() throws Exception {
        // The id of this purchase is expected in the void's original_transaction_id.
        String original = purchase(VISA, 15075).getStringExtra("transaction_id");

        // Type 3 needs the card first and then lists transactions to choose from.
        start(bench.launch(3, 0));
        Bench.swipe(VISA, null);
        Bench.until(() -> isShown(R.id.container_void_view));
        ListView list = screen().getView().findViewById(R.id.transaction_list);
        // The host is fresh for every test, so the only listed transaction is the purchase above.
        assertEquals(1, list.getAdapter().getCount());
        // Picks row 0, which starts the void of that purchase.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent out = result(true);

        assertEquals("150.75", text(R.id.txt_success_amount));
        assertEquals("150.75", out.getStringExtra("void_amount"));
        JsonObject iso = bench.lastIso("void");
        // DE04 is the original amount in paise, zero-padded to 12 digits: 150.75 gives
        // 000000015075.
        assertEquals("000000015075", iso.get("DE04").getAsString());
        assertEquals("17", iso.get("DE39").getAsString());
        // The original is marked voided, and the new record points back to it.
        assertEquals("voided", bench.record(original).get("status").getAsString());
        assertEquals(original, bench.record(out.getStringExtra("transaction_id")).get("original_transaction_id").getAsString());
    }

    @Test
    public void declinedCardShowsTheHostsReasonAndReturns99() throws Exception {
        // Declines every card whose number starts with 411111, which includes VISA.
        bench.host.post("/stub/config", "{\"declined_bins\":[\"411111\"]}");
        start(bench.launch(0, 1000));
        Bench.swipe(VISA, null);
        Intent out = result(false);

        assertEquals("Restricted card", text(R.id.txt_status_message_failed));
        assertEquals("Restricted card", out.getStringExtra("error"));
        com.google.gson.JsonArray records = JsonParser.parseString(bench.host.get("/stub/transactions")).getAsJsonArray();
        // Reads every transaction, without a TID filter, and checks the last one's response code.
        assertEquals("62", records.get(records.size() - 1).getAsJsonObject().get("response_code").getAsString());
    }

    @Test
    public void hostThatDoesNotAnswerShowsTheFailureAndReturns99() throws Exception {
        start(bench.launch(0, 1000));
        // The host is closed after the card screen is up but before the swipe, so the send cannot
        // connect.
        bench.host.close();
        Bench.swipe(VISA, null);
        Intent out = result(false);

        // The message depends on the connection error, so only its presence and its match with the
        // screen are checked.
        assertFalse(out.getStringExtra("error").isEmpty());
        assertEquals(out.getStringExtra("error"), text(R.id.txt_status_message_failed));
    }

    @Test
    public void swipeWhoseSendGetsAn503ShowsTheFailureAndReturns99() throws Exception {
        // Exactly one 503 on /api/send.
        bench.host.post("/stub/outage", "{\"path\":\"/api/send\",\"count\":1}");
        start(bench.launch(0, 49999));
        Bench.swipe(MASTER, null);
        Intent out = result(false);

        assertEquals("Transaction Failed", out.getStringExtra("error"));
        assertEquals("Transaction Failed", text(R.id.txt_status_message_failed));
    }

    @Test
    public void retryAfterAnUnreadableChipAndTheFallbackSwipe() throws Exception {
        // RETRY_TXN makes the failure summary offer a Retry button.
        start(bench.launch(0, 1000).putExtra("RETRY_TXN", true));
        // An aid that is neither Visa's nor Rupay's, and no PIN.
        Bench.insert(VISA, "A0000009991010", null);
        Bench.until(() -> isShown(R.id.container_summary_failed_view));
        assertEquals("Card not supported", text(R.id.txt_status_message_failed));
        assertTrue(isShown(R.id.button_retry));

        // The Retry button starts a plain retry (the screen's heading always matches the type's) with a new CRN
        screen().getView().findViewById(R.id.button_retry).performClick();
        Bench.until(() -> isShown(R.id.close_txn));
        assertTrue(LcdApi.getScreen().contains("Insert, swipe or tap card"));
        // CRN_U is AA, then 1 or 2, then four digits.
        assertTrue(RaltevikPaymentConstants.getInstance().CRN_U.matches("AA[12]\\d{4}"));

        // The fallback form of the retry asks for a swipe and sends it as a fallback
        activity.retryTransaction(true);
        Bench.until(() -> LcdApi.getScreen().contains("Swipe card"));
        Bench.swipe(VISA, null);
        result(true);
        JsonObject send = bench.sent("send").get(0);
        assertTrue(send.get("is_card_fallback").getAsBoolean());
        assertEquals("801", send.getAsJsonObject("iso_data").get("DE22").getAsString());
        assertFalse(send.getAsJsonObject("iso_data").has("DE23"));
        // The send carries the CRN_U the constants hold after the retry.
        assertEquals(RaltevikPaymentConstants.getInstance().CRN_U, send.get("CRN_U").getAsString());
    }

    @Test
    public void chargeSlipIsFetchedAfterSuccessAndThePrinterlessVm30SaysSo() throws Exception {
        // A 42.00 purchase whose transaction id is used to fetch the charge slip.
        Intent out = purchase(VISA, 4200);

        // The screen's print button meets the printer check: no printer, so the paper warning
        screen().getView().findViewById(R.id.button_print_slip).performClick();
        assertEquals("Please check paper!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // 1 means that no answer has come yet. A failed download also stores 1, so only
        // printChargeSlipHelper's return value ends the wait.
        AtomicInteger printed = new AtomicInteger(1);
        PaymentManager.getInstance().printChargeSlip(activity, out.getStringExtra("transaction_id"), Bench.TOKEN, false, false,
                new PrinterStatusInterface() {
                    @Override public void downloadStatus(boolean status) {
                        printed.set(status ? PaymentManager.getInstance().printChargeSlipHelper(1, null) : 1);
                    }
                    @Override public void printerFailed() { }
                });
        Bench.until(() -> printed.get() != 1);
        // The helper returns -1 when there is no printer.
        assertEquals(-1, printed.get());
        ChargeSlipResponse slip = PaymentManager.getInstance().chargeSlipResponse;
        assertEquals(out.getStringExtra("rrn"), slip.getRrn());
    }

    @Test
    public void keyExchangeStartStopsAtChallengeClassWithoutKeysOrHostCalls() throws Exception {
        // With the first key-exchange flag false, the activity starts key exchange instead of
        // showing the card screen.
        Intent intent = bench.launch(0, 1000).putExtra("KEY_EXCHANGE_STATUS", false);
        RuntimeException stop = null;
        org.robolectric.android.controller.ActivityController<PaymentActivity> launch = Robolectric.buildActivity(PaymentActivity.class, intent);
        activity = launch.get();
        // setup() runs inside the loop on the first round so the exception thrown from
        // ChallengeClass can be caught. Later rounds idle the looper until an exception surfaces
        // or 300 rounds pass.
        for (int i = 0; i < 300 && stop == null; i++) {
            try {
                if (i == 0) launch.setup(); else shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                stop = e;
            }
            Thread.sleep(20);
        }
        // The certificate check, the first thing startKeyExchange asks of ChallengeClass, is where it stops
        assertEquals("getCertificateSHA1Fingerprint", stop.getStackTrace()[0].getMethodName());
        // No IPEK is loaded, the progress text stays on, no request is recorded and no fragment is
        // shown.
        assertFalse(KeyManager.getInstance().isIpekLoaded());
        assertEquals("Fetching Keys...", ((TextView) activity.findViewById(R.id.progressBarText)).getText().toString());
        assertTrue(bench.sent.isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container));
    }

    @Test
    public void amountScreenOpensWithoutAnAmountAndRefusesEmptyOrZero() throws Exception {
        // Clears the type and token left in the singleton by earlier tests; only TOKEN is passed,
        // with no type or amount.
        RaltevikPaymentConstants.getInstance().TRANSACTION_TYPE = -1;
        RaltevikPaymentConstants.getInstance().M_TOKEN = null;
        activity = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(bench.app, PaymentActivity.class).putExtra("TOKEN", Bench.TOKEN)).setup().get();
        // Without a type or amount, the activity opens AmountFragment.
        Bench.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container) instanceof AmountFragment);
        AmountFragment amount = (AmountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
        assertTrue(amount.commonPaymentActivity == activity);
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());

        // An empty field is refused as invalid.
        amount.btn_next.performClick();
        assertEquals("Please Enter Valid Amount", ShadowToast.getTextOfLatestToast());
        amount.edit_text_amount.setText("0.00");
        amount.btn_next.performClick();
        assertEquals("Amount Should Be Greater Than Zero", ShadowToast.getTextOfLatestToast());
        // "1.." is refused as invalid, not as zero.
        amount.edit_text_amount.setText("1..");
        amount.btn_next.performClick();
        assertEquals("Please Enter Valid Amount", ShadowToast.getTextOfLatestToast());
        // The amount group stays visible, so none of the three entries moved the flow on.
        assertEquals(View.VISIBLE, amount.amount_group.getVisibility());

        // The close icon reaches the activity's cancel dialog through the joined field
        amount.imgview_close.performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Are you sure you don't want to continue the transaction?", question.getText().toString());
    }
}
