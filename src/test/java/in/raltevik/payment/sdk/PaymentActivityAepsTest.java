/*
 * The tests share a fixed set of helpers. start builds the job's intent, and screen finds its
 * AepsDetectFragment. pickBank and typeAadhaar fill the form, while scan accepts the scanner
 * dialog and answers the capture intent with XML from pid; done and resultOf read the finishing
 * result. A recording OkHttp interceptor fills sent, which lastSent searches, and record and
 * lastId read the host's transaction list. The rule tests bypass the activity and call
 * PaymentManager through aeps and aepsKey, and every job type other than 28 first needs
 * authenticateMerchant.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import in.raltevik.payment.sdk.aeps.AepsDetectFragment;
import in.raltevik.payment.sdk.aeps.AepsTransactionListener;
import in.raltevik.payment.sdk.aeps.Tools;
import in.raltevik.payment.sdk.aeps.TransactionAmountParameters;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * AEPS jobs (types 22 to 28) from PaymentActivity's start to the caller's result against the host
 * stand-in, with a fingerprint scanner app answered by the test, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityAepsTest {

    private static final String TID = "10000001";
    private static final String TOKEN = "merchant-token";
    private static final String FIRST_BANK = "607094";
    private static final String SECOND_BANK = "508534";
    /**
     * The IIN extra for every job; the two names differ from the first letter, so searching "Sec"
     * or "Second" leaves only Second Bank.
     */
    private static final String IINS = "[{\"IIN\":\"" + FIRST_BANK + "\",\"BankName\":\"First Bank\"},"
            + "{\"IIN\":\"" + SECOND_BANK + "\",\"BankName\":\"Second Bank\"}]";
    /**
     * MERCHANT_UID passes the UID check that 234123412345, differing only in the last digit,
     * fails.
     */
    private static final String MERCHANT_UID = "234123412346";
    private static final String CUSTOMER_UID = "498712345679";
    private static final String CUSTOMER_VID = "3000111122223333";

    private HostStub host;
    private Application app;
    /** Path and body of every request the SDK sends. */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = HostStub.start();
        // Registers the terminal and token with the host.
        host.post("/stub/terminal", "{\"tid\":\"" + TID + "\",\"mid\":\"200000000000001\",\"token\":\"" + TOKEN + "\"}");
        // The requests are recorded.
        ApiClient client = ApiClient.getInstance();
        // Wraps a copy of the SDK's OkHttp client with an interceptor that copies each request
        // body into a Buffer and appends "path body" to sent before letting the request proceed
        // unchanged. sent is a CopyOnWriteArrayList because OkHttp threads add to it while the
        // test thread reads it.
        OkHttpClient http = ((OkHttpClient) client.retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            if (chain.request().body() != null) chain.request().body().writeTo(body);
            sent.add(chain.request().url().encodedPath() + " " + body.readUtf8());
            return chain.proceed(chain.request());
        }).build();
        // Retrofit and apiInterface are rebuilt so the SDK's calls go through the recording
        // client; this must follow HostStub.start, which replaced ApiClient.
        client.retrofit = client.retrofit.newBuilder().client(http).build();
        client.apiInterface = client.retrofit.create(ApiInterface.class);

        app = RuntimeEnvironment.getApplication();
        // A device starts the manifest's providers with the app; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        PaymentManager.getInstance().init(app, status -> { });
        PaymentManager.getInstance().isNavigateFromSDK = true;
        TerminalParameters.getInstance().setTid(TID);
        TerminalParameters.getInstance().setLoginToken(TOKEN);
        RaltevikPaymentConstants.getInstance().setLocation(new Location("test"));
        // A host account for CUSTOMER_UID at SECOND_BANK with balance 2500.50, which the balance
        // enquiry reads back.
        host.post("/stub/aeps/account", "{\"aadhaar\":\"" + CUSTOMER_UID + "\",\"balance\":2500.50,\"bank_iin\":\"" + SECOND_BANK + "\"}");
    }

    @After
    public void tearDown() {
        host.close();
    }

    // --- jobs through the activity ----------------------------------------------------------------

    @Test
    public void merchantAuthenticationJobExchangesTheAepsKeyThenAuthenticatesTheMerchant() throws Exception {
        // Type 28 opens directly at Aadhaar entry, with no bank to pick.
        PaymentActivity activity = start(28);
        View view = screen(activity).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_aeps_select_aadhaar).getVisibility());

        typeAadhaar(view, MERCHANT_UID);
        // errCode 0 marks a successful capture.
        scan(activity, pid("0", "Success"));

        waitFor(() -> text(view, R.id.aeps_txt_status_message).equals("Authentication Success"));
        String terminal = host.get("/stub/terminal?tid=" + TID);
        // The host's terminal record must show both the AEPS key exchange and today's
        // authentication.
        assertTrue(terminal, terminal.contains("\"aeps_key_exchange_completed\":true") && terminal.contains("\"merchant_authenticated_today\":true"));
        // The AEPS key stored locally by the exchange is 32 characters long.
        assertEquals(32, TerminalParameters.getInstance().getSecretKey().length());
        assertTrue(TerminalParameters.getInstance().getAepsKeyExchangeCompleted());

        // Done returns result code 1 with the host's transaction id as an extra.
        Intent result = done(activity, R.id.aeps_button_done_transaction, 1);
        JSONObject record = record(result.getStringExtra("transaction_id"));
        assertEquals("merchant_authentication", record.getString("transaction_type"));
        // The stored RRN equals the host record's; type 24 requests later carry a reference from
        // it.
        assertEquals(record.getString("rrn"), TerminalParameters.getInstance().getMerchantAuthRRN());
    }

    @Test
    public void balanceEnquiryJobShowsTheBalanceAtTheBankPickedFromTheIinList() throws Exception {
        // Today's merchant authentication is done through PaymentManager, without the screen.
        authenticateMerchant();
        PaymentActivity activity = start(22);
        View view = screen(activity).getView();

        // "Sec" filters the list down to Second Bank.
        pickBank(view, "Sec");
        typeAadhaar(view, CUSTOMER_UID);
        scan(activity, pid("0", "Success"));

        waitFor(() -> view.findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        assertEquals("Balance Enquiry Success", text(view, R.id.txt_status_message));
        // The 2500.50 balance appears without the trailing zero, on screen and in the
        // account_balance extra alike.
        assertEquals("2500.5", text(view, R.id.txt_success_amount));
        Intent result = done(activity, R.id.button_done_transaction, 1);
        assertEquals("2500.5", result.getStringExtra("account_balance"));
        assertEquals("balance_enquiry", record(result.getStringExtra("transaction_id")).getString("transaction_type"));
    }

    @Test
    public void purchaseJobDebitsTheAmountExtraAsRupeesAndCompletes() throws Exception {
        authenticateMerchant();
        // AMOUNT is an int in hundredths: 12345 shows and is recorded as 123.45.
        PaymentActivity activity = start(23, "AMOUNT", "12345");
        View view = screen(activity).getView();

        pickBank(view, "Second");
        typeAadhaar(view, CUSTOMER_UID);
        scan(activity, pid("0", "Success"));

        waitFor(() -> view.findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        assertEquals("123.45", text(view, R.id.txt_success_amount));
        Intent result = done(activity, R.id.button_done_transaction, 1);
        JSONObject record = record(result.getStringExtra("transaction_id"));
        assertEquals("sales", record.getString("transaction_type"));
        assertEquals(123.45, record.getDouble("amount"), 0);
        assertEquals("success", record.getString("status"));
    }

    @Test
    public void cashWithdrawalJobFromTheAadhaarExtrasCarriesTheMerchantAuthReference() throws Exception {
        authenticateMerchant();
        // With AADHAAR_IIN and AADHAAR_UID extras the bank and Aadhaar steps are skipped and the
        // job goes straight to the scan; 50000 is recorded as 500.0.
        PaymentActivity activity = start(24, "AMOUNT", "50000", "AADHAAR_IIN", SECOND_BANK, "AADHAAR_UID", CUSTOMER_UID);
        scan(activity, pid("0", "Success"));

        View view = screen(activity).getView();
        waitFor(() -> view.findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        Intent result = done(activity, R.id.button_done_transaction, 1);
        JSONObject record = record(result.getStringExtra("transaction_id"));
        assertEquals("cash_withdrawal", record.getString("transaction_type"));
        assertEquals(500.0, record.getDouble("amount"), 0);
        assertEquals("success", record.getString("status"));
    }

    @Test
    public void miniStatementJobFromAVidExtraIsSentAsAVid() throws Exception {
        authenticateMerchant();
        // A second host account, keyed by VID at FIRST_BANK, with balance 700.
        host.post("/stub/aeps/account", "{\"vid\":\"" + CUSTOMER_VID + "\",\"balance\":700,\"bank_iin\":\"" + FIRST_BANK + "\"}");
        PaymentActivity activity = start(25, "AADHAAR_IIN", FIRST_BANK, "AADHAAR_VID", CUSTOMER_VID);
        scan(activity, pid("0", "Success"));

        View view = screen(activity).getView();
        waitFor(() -> view.findViewById(R.id.container_summary_view).getVisibility() == View.VISIBLE);
        assertEquals("Mini Statement Success", text(view, R.id.txt_status_message));
        Intent result = done(activity, R.id.button_done_transaction, 1);
        assertEquals("mini_statement", record(result.getStringExtra("transaction_id")).getString("transaction_type"));
        // A VID job sends the VID in virtualID and an empty hashed_aadhar.
        JSONObject request = lastSent("/api/send");
        assertEquals(CUSTOMER_VID, request.getString("virtualID"));
        assertEquals("", request.getString("hashed_aadhar"));
    }

    // --- branches of the jobs ---------------------------------------------------------------------

    @Test
    public void aepsJobsWaitForTodaysMerchantAuthenticationAndCheckTheAadhaarExtras() throws Exception {
        // Without today's authentication the job finishes at once with code 99 and an error extra.
        assertEquals("Merchant Authentication required", resultOf(start(22)).getStringExtra("error"));

        authenticateMerchant();
        // 999999 is not in the IIN extra's list.
        assertEquals("Invalid Bank IIN", resultOf(start(22, "AADHAAR_IIN", "999999", "AADHAAR_UID", CUSTOMER_UID)).getStringExtra("error"));
        // A bank IIN with neither a UID nor a VID extra.
        assertEquals("AEPS UID or VID not found!", resultOf(start(22, "AADHAAR_IIN", SECOND_BANK)).getStringExtra("error"));
        TerminalParameters.getInstance().setIINSets(null); // a bank list that never came
        // With no stored IIN sets and an empty IIN extra, even a listed bank IIN is refused.
        assertEquals("Invalid Bank IIN", resultOf(start(22, "IIN", "", "AADHAAR_IIN", SECOND_BANK, "AADHAAR_UID", CUSTOMER_UID)).getStringExtra("error"));
    }

    @Test
    public void errorPidEndsMerchantAuthenticationButLeavesOtherJobsOnTheScreen() throws Exception {
        // A failed capture (errCode 700) ends type 28 with result code 3 and the PID's errInfo as
        // the error.
        PaymentActivity auth = start(28);
        typeAadhaar(screen(auth).getView(), MERCHANT_UID);
        scan(auth, pid("700", "Capture timed out"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Capture timed out", resultOf(auth, 3).getStringExtra("error"));

        authenticateMerchant();
        // Cleared so the lastSent check below sees only this job's requests.
        sent.clear();
        PaymentActivity enquiry = start(22, "AADHAAR_IIN", SECOND_BANK, "AADHAAR_UID", CUSTOMER_UID);
        // For type 22 the failed capture only shows errInfo as a toast; the activity stays open
        // and no /api/send request goes out.
        scan(enquiry, pid("730", "Device not ready"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device not ready", ShadowToast.getTextOfLatestToast());
        assertFalse(enquiry.isFinishing());
        assertNull(lastSent("/api/send"));
    }

    @Test
    public void hostDeclineEndsTheJobWithTheHostsMessage() throws Exception {
        authenticateMerchant();
        // 300000 hundredths is 3000.00, above the 2500.50 balance the host holds, and the host
        // declines it.
        PaymentActivity activity = start(23, "AMOUNT", "300000", "AADHAAR_IIN", SECOND_BANK, "AADHAAR_UID", CUSTOMER_UID);
        scan(activity, pid("0", "Success"));

        View view = screen(activity).getView();
        waitFor(() -> view.findViewById(R.id.container_summary_failed_view).getVisibility() == View.VISIBLE);
        assertEquals("Insufficient funds", text(view, R.id.txt_status_message_failed));
        // The failed Done button returns code 99 with the host's message.
        assertEquals("Insufficient funds", done(activity, R.id.button_failed_done, 99).getStringExtra("error"));
    }

    // --- rules the jobs rest on -------------------------------------------------------------------

    @Test
    public void isoFieldsFollowTheAepsType() throws Exception {
        authenticateMerchant();
        // authenticateMerchant's 2FA request is read back from sent: MTI 0800, processing code
        // 100000, and no DE41.
        JSONObject auth = lastSent("/api/aeps/2fa/authentication").getJSONObject("iso_data");
        assertEquals("0800", auth.getString("DE0"));
        assertEquals("100000", auth.getString("DE03"));
        assertFalse(auth.has("DE41"));

        // Fills the shared singleton once for all six types; the beneficiary fields are set though
        // only type 27 sends them.
        TransactionAmountParameters p = TransactionAmountParameters.getInstance();
        p.setBankIIN(SECOND_BANK);
        p.setAadhaarIdType("UID");
        p.setAadhaarNumber(CUSTOMER_UID);
        p.setTransactionGlobalAmount(150.75);
        p.setBeneficiaryIIN(FIRST_BANK);
        p.setBeneficiaryAadhaarNumber(MERCHANT_UID);
        p.setBeneficiaryName("Payee");
        p.setBeneficiaryBankName("First Bank");
        // type: transaction_type, DE03 (null: absent), DE04
        String[][] expected = {
                {"22", "balance_enquiry", null, "000000000000"},
                {"23", "sales", "510000", "000000015075"},
                {"24", "cash_withdrawal", "170000", "000000015075"},
                {"25", "mini_statement", "910000", "000000000000"},
                {"26", "cash_deposit", "170000", "000000015075"},
                {"27", "fund_transfer", "170000", "000000015075"}};
        // Each type sends one request and its newest /api/send body is checked. DE04 is the amount
        // in hundredths padded to 12 digits, so 150.75 gives 000000015075, while types 22 and 25
        // send zeros. masked_aadhar keeps the first six and last two digits of 498712345679.
        for (String[] e : expected) {
            aeps(Integer.parseInt(e[0]), "<PidData/>");
            JSONObject request = lastSent("/api/send");
            JSONObject iso = request.getJSONObject("iso_data");
            assertEquals(e[0], e[1], request.getString("transaction_type"));
            assertEquals(e[0], e[2], iso.optString("DE03", null));
            assertEquals(e[0], e[3], iso.getString("DE04"));
            assertEquals("0200", iso.getString("DE0"));
            assertEquals(TID, iso.getString("DE41"));
            assertEquals("<PidData/>", iso.getString("DE111"));
            assertEquals("aeps", request.getString("transaction_group"));
            assertEquals(SECOND_BANK, request.getString("BankName"));
            assertEquals("498712XXXX79", request.getString("masked_aadhar"));
            // Only cash withdrawal carries the merchant-auth reference, and only fund transfer the
            // beneficiary.
            assertEquals(e[0].equals("24"), request.has("auth_reference_no"));
            assertEquals(e[0].equals("27"), request.has("beneficiary_aadhaar_number"));
        }
    }

    @Test
    public void unansweredCompletionIsCheckedCompletedOrReversed() throws Exception {
        // The activity is bypassed, so only the AEPS key is set up before calling PaymentManager.
        aepsKey();
        TransactionAmountParameters p = TransactionAmountParameters.getInstance();
        p.clearAepsSession();
        p.setBankIIN(SECOND_BANK);
        p.setAadhaarIdType("UID");
        p.setAadhaarNumber(CUSTOMER_UID);
        p.setTransactionGlobalAmount(10);

        // Three completions lost: the status check finds the sale pending and completes it.
        host.post("/stub/outage", "{\"path\":\"/api/complete\",\"count\":3}");
        // The result is the listener's "success:" or "failed:" prefix plus its message.
        assertEquals("success:Transaction Success", aeps(23, "<PidData/>"));
        assertEquals("success", record(lastId()).getString("status"));

        // A fourth completion lost as well: the sale is reversed with DE39 68.
        host.post("/stub/outage", "{\"path\":\"/api/complete\",\"count\":4}");
        assertEquals("failed:Transaction reversed", aeps(23, "<PidData/>"));
        JSONObject reversed = record(lastId());
        assertTrue(reversed.getBoolean("is_reversed"));
        assertEquals("Reversed (68)", reversed.getString("response_description"));
        assertEquals("68", lastSent("/api/reversal").getJSONObject("iso_data").getString("DE39"));

        // The reversal refused too.
        host.post("/stub/outage", "{\"path\":\"/api/complete\",\"count\":4}");
        host.post("/stub/outage", "{\"path\":\"/api/reversal\",\"count\":1}");
        assertEquals("failed:Transaction was not successful and reversal failed", aeps(23, "<PidData/>"));

        // No status answer either.
        host.post("/stub/outage", "{\"path\":\"/api/complete\",\"count\":3}");
        // With five status calls failing as well, the job reports failure while the host still
        // holds the sale as pending.
        host.post("/stub/outage", "{\"path\":\"/api/status\",\"count\":5}");
        assertEquals("failed:Transaction failed", aeps(23, "<PidData/>"));
        assertEquals("pending", record(lastId()).getString("status"));
    }

    @Test
    public void aadhaarEntryChecksTheUidAndNeedsAVid() throws Exception {
        // Each typeAadhaar press shows its error as a toast.
        PaymentActivity activity = start(28);
        View view = screen(activity).getView();

        typeAadhaar(view, "");
        assertEquals("Please enter UID", ShadowToast.getTextOfLatestToast());
        // The right length, but it fails the UID check.
        typeAadhaar(view, "234123412345");
        assertEquals("Invalid UID", ShadowToast.getTextOfLatestToast());

        ((TextView) view.findViewById(R.id.edit_aadhaar_number)).setText("2341");
        // Switching to VID clears the field and changes its hint.
        view.findViewById(R.id.radio_vid).performClick();
        assertEquals("", text(view, R.id.edit_aadhaar_number));
        assertEquals("Enter VID", ((TextView) view.findViewById(R.id.edit_aadhaar_number)).getHint().toString());
        // A lone space counts as empty.
        typeAadhaar(view, " ");
        assertEquals("Please enter VID", ShadowToast.getTextOfLatestToast());
        ((TextView) view.findViewById(R.id.edit_text_amount)).setText(".");
        view.findViewById(R.id.button_submit_amount).performClick();
        assertEquals("Please Enter Valid Amount", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // None of the invalid entries reached the scanner dialog or the AEPS key exchange.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(lastSent("/api/aeps/keyexchange"));
    }

    // --- helpers ----------------------------------------------------------------------------------

    private PaymentActivity start(int type, String... extras) throws Exception {
        // Every job gets TOKEN, TID, MID, its type and the two-bank IIN list. The further extras
        // come as name/value pairs: AMOUNT is put as an int, every other one as a string.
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
        // Waits until the job either finished at once with an early error, or shows its fragment
        // with a view.
        waitFor(() -> activity.isFinishing() || (screen(activity) != null && screen(activity).getView() != null));
        RaltevikPaymentConstants.getInstance().setLocation(new Location("test"));
        return activity;
    }

    /**
     * Every AEPS job here shows AepsDetectFragment in payment_frame_container.
     */
    private static AepsDetectFragment screen(PaymentActivity activity) {
        return (AepsDetectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types a search into the bank list and picks the first bank it leaves. */
    private static void pickBank(View view, String search) throws Exception {
        ((TextView) view.findViewById(R.id.search_bank)).setText(search);
        RecyclerView banks = view.findViewById(R.id.recycler_all_banks);
        // Waits until the filter leaves exactly one bank, both in the adapter and laid out, so the
        // click hits it.
        waitFor(() -> banks.getAdapter().getItemCount() == 1 && banks.getChildCount() == 1);
        banks.getChildAt(0).performClick();
    }

    private static void typeAadhaar(View view, String number) {
        ((TextView) view.findViewById(R.id.edit_aadhaar_number)).setText(number);
        view.findViewById(R.id.button_submit_aadhaar).performClick();
    }

    /** Picks the scanner model, then answers the launched capture intent as the scanner app does. */
    private static void scan(PaymentActivity activity, String pidXml) throws Exception {
        // The scanner-model dialog must be showing; accepting it starts the capture intent.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The capture is started for a result; the test replies RESULT_OK with the XML in
        // PID_DATA, as a scanner app would.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(capture);
        assertEquals(Tools.RD_SERVICE_CAPTURE, capture.intent.getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", pidXml));
    }

    /**
     * Only errCode and errInfo vary; the other elements are fixed.
     */
    private static String pid(String errCode, String errInfo) {
        return "<?xml version=\"1.0\"?><PidData><Resp errCode=\"" + errCode + "\" errInfo=\"" + errInfo
                + "\" fCount=\"1\" fType=\"2\" nmPoints=\"38\" qScore=\"72\" />"
                + "<DeviceInfo dpId=\"TEST.DP\" rdsId=\"TEST.RDS\" rdsVer=\"1.0\" mi=\"M1\" mc=\"CERT\" dc=\"DC-1\" />"
                + "<Skey ci=\"20301231\">U0tFWQ==</Skey><Hmac>SE1BQw==</Hmac><Data type=\"X\">REFUQQ==</Data></PidData>";
    }

    /** Presses a Done button and returns what the caller receives. */
    private static Intent done(PaymentActivity activity, int button, int resultCode) throws Exception {
        screen(activity).getView().findViewById(button).performClick();
        return resultOf(activity, resultCode);
    }

    private static Intent resultOf(PaymentActivity activity) throws Exception {
        // 99 is the code these jobs finish with on an error.
        return resultOf(activity, 99);
    }

    private static Intent resultOf(PaymentActivity activity, int resultCode) throws Exception {
        // Waits for finishing and checks the code before handing back the intent.
        waitFor(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** The AEPS key exchange as startFingerPrintScanner runs it. */
    private static void aepsKey() throws Exception {
        // Runs the exchange through PaymentManager and waits for either callback; a failure shows
        // up as its message in the assertion.
        AtomicReference<String> result = new AtomicReference<>();
        PaymentManager.getInstance().startAepsKeyExchange(new KeyExchangeListener() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onFailure(String message) { result.set(message); }
        }, TOKEN);
        waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
    }

    /** Today's merchant 2FA (type 28) as the authentication job sends it. */
    private static void authenticateMerchant() throws Exception {
        aepsKey();
        RaltevikPaymentConstants.getInstance().setMerchantAadharRequiredStatus(true);
        // Drops values a previous job left, then sets the merchant's UID as the one to
        // authenticate.
        TransactionAmountParameters.getInstance().clearAepsSession();
        TransactionAmountParameters.getInstance().setAadhaarNumber(MERCHANT_UID);
        assertTrue(aeps(28, "<PidData/>").startsWith("success:"));
    }

    /** Sends one AEPS request of the given type as the job does once the PID is in; "success:" or "failed:" and the message. */
    private static String aeps(int type, String pidXml) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Turns the callbacks into one outcome string; transactionStarted and transactionCompleted
        // leave it unset, so waitFor keeps waiting for the outcome.
        AepsTransactionListener listener = new AepsTransactionListener() {
            @Override public void transactionSuccess(HashMap<String, String> data, String message) { result.set("success:" + message); }
            @Override public void transactionFailed(String message, String transactionId) { result.set("failed:" + message); }
            @Override public void transactionStarted() { }
            @Override public void keyExchangeRequired(String message) { result.set("key:" + message); }
            @Override public void transactionCompleted(String message) { }
        };
        // The type is set on PaymentManager first; 28 takes the merchant-auth path, every other
        // type doAepsTransaction, each with a new latch.
        PaymentManager.getInstance().setTransactionType(type);
        if (type == 28) {
            PaymentManager.getInstance().doAepsMerchantAuthTransaction(new CountDownLatch(1), pidXml, listener);
        } else {
            PaymentManager.getInstance().doAepsTransaction(new CountDownLatch(1), pidXml, listener);
        }
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private JSONObject lastSent(String path) throws Exception {
        // Searches newest first and parses the body after "path "; returns null when no request to
        // that path was recorded, which tests use to show nothing was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(path + " ")) return new JSONObject(sent.get(i).substring(path.length() + 1));
        }
        return null;
    }

    private String lastId() throws Exception {
        // The newest record is taken as the last element of the host's list.
        JSONArray all = new JSONArray(host.get("/stub/transactions?tid=" + TID));
        return all.getJSONObject(all.length() - 1).getString("_id");
    }

    private JSONObject record(String transactionId) throws Exception {
        // Finds the host record by _id; a missing id fails the test.
        JSONArray all = new JSONArray(host.get("/stub/transactions?tid=" + TID));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(transactionId)) return all.getJSONObject(i);
        }
        throw new AssertionError("no record " + transactionId);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike HomeActivityTest.waitFor, this runs only tasks already queued on the looper
        // without moving its clock, sleeping 20 ms each round, for at most about 8 s.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
