/*
 * Calls PaymentManager's card-job methods directly instead of going through the activity. swiped()
 * puts a hand-built TransactionSession on the manager, send() runs doTransaction and waits on its
 * latch, and a dynamic Proxy listener records each outcome as a string in told. Assertions read
 * the ISO data the session built or the bodies the shared Bench recorded. retrying() queues host
 * outages to drive the retry and fallback paths of doComplete and doStatusCheck. Because the
 * manager is a singleton, each test sets the session, type and card type itself before acting.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the card jobs rest on: the ISO fields doTransaction, doReversal and doVoid build per type and
 * network, the retry counters of doComplete and doStatusCheck, getResultData with the signed balance, and
 * the amount checks of the start.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    private static final String VISA = CardJobsTest.VISA, MASTER = CardJobsTest.MASTER, RUPAY = CardJobsTest.RUPAY;

    private final CardJobsTest.Bench bench = new CardJobsTest.Bench();
    /**
     * The singleton is shared with every other test; setUp replaces its listener.
     */
    private final PaymentManager pm = PaymentManager.getInstance();
    /** What the manager told its listener: "success:<message>" or "failure:<message>". */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        bench.setUp();
        // Only onTransactionSuccess (args[1]) and onTransactionFailure (args[0]) are recorded.
        // Every other method returns 0, false or null according to its return type, since
        // returning null from a proxy for a primitive return throws NullPointerException.
        pm.mTransactionListener = (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTransactionSuccess")) told.add("success:" + args[1]);
                    if (method.getName().equals("onTransactionFailure")) told.add("failure:" + args[0]);
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
    }

    @After
    public void tearDown() {
        bench.tearDown();
        // Clears the credentials the credential-start activities leave in the constants singleton,
        // and the reset listener set there.
        RaltevikPaymentConstants.getInstance().LOGIN_ID = RaltevikPaymentConstants.getInstance().LOGIN_PASSWORD = null;
        pm.setPasswordResetListener(null);
    }

    /** A swiped card's session of the given type, amount and other amount (minor units), made current. */
    private TransactionSession swiped(int type, String pan, long amount, long other) {
        // The type is set both on the manager and on the session, with card type 0.
        pm.setTransactionType(type);
        pm.cardType = 0;
        TransactionSession s = new TransactionSession();
        s.transactionType = type;
        s.cardNumber = pan;
        s.expiryDate = "2812";
        s.track1 = "B" + pan + "^TEST/CARDHOLDER^28122010000";
        s.track2 = pan + "=28122011234567890";
        s.serviceCodeCondition = "201";
        // Both amounts are in minor units: type 2 with amount 10000 and other amount 500 sends
        // DE04 000000010500.
        s.amount = amount;
        s.otherAmount = other;
        s.ksn = KeyManager.getInstance().getKsn();
        pm.transactionSession = s;
        return s;
    }

    /** doTransaction for the current session, waiting for the host's answer to be handled. */
    private void send() throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        // The latch is counted down once the host's answer has been handled, so the assertions
        // after send() see the finished session.
        pm.doTransaction(answered);
        CardJobsTest.Bench.until(() -> answered.getCount() == 0);
    }

    @Test
    public void doTransactionFieldsFollowTypeAndNetwork() throws Exception {
        // type, card, DE03, DE18, DE48, DE54, DE61 ("DE04": a copy of DE04, "*": present, null: absent)
        String[][] rows = {
                {"0", VISA, "000000", null, null, null, null},
                {"0", MASTER, "000000", null, "R2001S650212", null, "*"},
                {"1", VISA, "010000", null, null, null, "DE04"},
                {"1", MASTER, "090000", null, "R2001S650212", "0940356D000000010000", "*"},
                {"1", RUPAY, "010000", null, "051005POS0107800205", null, "*"},
                {"2", VISA, "000000", null, null, "9090356D000000000500", "000000000500"},
                {"2", MASTER, "090000", null, "R2001S650212", "0940356D000000000500", "*"},
                {"2", RUPAY, "090000", null, "051005POS0107800205", "9090356D000000000500", "*"},
                {"4", RUPAY, "200000", null, "051005POS0107800205", null, "*"},
                {"5", VISA, "410000", "6012", "051005ATM01", null, "*"},
                {"8", RUPAY, "311000", "6012", "051005ATM01", null, "*"},
        };
        // Every row uses amount 10000 and other amount 500.
        for (String[] row : rows) {
            int type = Integer.parseInt(row[0]);
            TransactionSession s = swiped(type, row[1], 10000, 500);
            send();
            ApiRequest.IsoData iso = s.apiRequest.iso_data;
            String where = "type " + type + " " + s.network;
            assertEquals(where, row[2], iso.DE03);
            assertEquals(where, row[3], iso.DE18);
            assertEquals(where, row[4], iso.DE48);
            assertEquals(where, row[5], iso.DE54);
            // With "DE04", DE61 must equal DE04. With "*", a present DE61 is replaced by "*".
            // Otherwise DE61 must equal the literal or be null. For example, type 2 on Visa
            // expects DE61 "000000000500", the other amount.
            assertEquals(where, "DE04".equals(row[6]) ? iso.DE04 : row[6], "*".equals(row[6]) && iso.DE61 != null ? "*" : iso.DE61);
            // Type 8 sends a zero amount, type 2 sends amount plus other amount (10500), and every
            // other type sends 10000.
            assertEquals(where, type == 8 ? "000000000000" : type == 2 ? "000000010500" : "000000010000", iso.DE04);
            assertEquals(where, type == 5 || type == 8 ? "microatm" : "pos", s.apiRequest.transaction_group);
            // DE60 is absent exactly for the master network.
            assertEquals(where, s.network.equals("master"), iso.DE60 == null);
            // DE14 carries the expiry only for visa and master.
            assertEquals(where, s.network.equals("visa") || s.network.equals("master") ? "2812" : null, iso.DE14);
            assertEquals(where, "901", iso.DE22);
        }
    }

    @Test
    public void doReversalAndDoVoidKeepTheirOwnProcessingCodes() throws Exception {
        // doReversal: type 2 is always 090000, 8 falls to 000000; DE39 is the session's reason (E1 unless set)
        String[][] reversals = {{"2", VISA, "090000"}, {"1", MASTER, "090000"}, {"1", VISA, "010000"}, {"8", RUPAY, "000000"}, {"4", VISA, "200000"}};
        // Each reversal first sends the original, so DE04 and DE11 can be compared with what that
        // send built, and then sets an approval code for DE38.
        for (int i = 0; i < reversals.length; i++) {
            String[] row = reversals[i];
            TransactionSession s = swiped(Integer.parseInt(row[0]), row[1], 10000, 500);
            send();
            s.approvalCode = "123456";
            told.clear();
            pm.doReversal();
            CardJobsTest.Bench.until(() -> !told.isEmpty());
            JsonObject iso = bench.lastIso("reversal");
            assertEquals(row[2], iso.get("DE03").getAsString());
            assertEquals("E1", iso.get("DE39").getAsString());
            assertEquals("123456", iso.get("DE38").getAsString());
            assertEquals(s.apiRequest.iso_data.DE04, iso.get("DE04").getAsString());
            assertEquals(s.apiRequest.iso_data.DE11, iso.get("DE11").getAsString());
        }

        // doVoid: the code follows the original's transaction_type; DE04 (and a cashback's DE54) in paise; DE39 17
        Object[][] voids = {
                {"cash_at_pos", "master", 200.0, 0.0, "090000", "000000020000", null},
                {"cash_at_pos", "visa", 200.0, 0.0, "010000", "000000020000", null},
                {"purchase_with_cashback", "rupay", 100.0, 5.5, "090000", "000000010550", "9090356D000000000550"},
                {"refund", "visa", 75.0, 0.0, "200000", "000000007500", null},
                {"sales", "visa", 1.15, 0.0, "000000", "000000000115", null},
        };
        // Each void runs on a type 3 session with zero amounts, and the original's amounts come in
        // rupees. 1.15 becomes 000000000115, and 100 plus 5.5 becomes 000000010550, with 550 at
        // the end of DE54.
        for (int i = 0; i < voids.length; i++) {
            Object[] row = voids[i];
            swiped(3, VISA, 0, 0);
            TransactionModel original = new TransactionModel();
            original._id = "original" + i;
            original.transaction_type = (String) row[0];
            original.network = (String) row[1];
            original.amount = (double) row[2];
            original.other_amount = (double) row[3];
            original.auth_code = "654321";
            told.clear();
            pm.doVoid(original);
            CardJobsTest.Bench.until(() -> !told.isEmpty());
            JsonObject iso = bench.lastIso("void");
            assertEquals(row[0] + "", row[4], iso.get("DE03").getAsString());
            assertEquals(row[0] + "", row[5], iso.get("DE04").getAsString());
            JsonElement de54 = iso.get("DE54");
            assertEquals(row[0] + "", row[6], de54 == null ? null : de54.getAsString());
            assertEquals("17", iso.get("DE39").getAsString());
            assertEquals("654321", iso.get("DE38").getAsString());
        }
    }

    @Test
    public void completionAndStatusCheckRetryCounters() throws Exception {
        // A swiped purchase the host approved gives the session a real transaction id
        TransactionSession s = swiped(0, VISA, 2000, 0);
        send();

        // doComplete(3, false): three completions, then doStatusCheck(5): five status calls, then failure
        retrying("/api/complete", 3, "/api/status/" + s.transactionId, 5, () -> pm.doComplete(3, false));
        assertEquals(3, bench.sent("complete").size());
        assertEquals(5, bench.sent("status").size());
        assertEquals("[failure:Transaction failed]", told.toString());

        // A completion failing twice is retried, and the third, answered, completes the transaction
        retrying("/api/complete", 2, "/api/status", 0, () -> pm.doComplete(3, false));
        assertEquals(3, bench.sent("complete").size());
        assertEquals("[success:success]", told.toString());

        // A 422 (here: an id the host does not know) is final: no retry
        String id = s.transactionId;
        // An id the host does not know, restored after the call.
        s.transactionId = "000000000000000000000000";
        retrying("/api/complete", 0, "/api/status", 0, () -> pm.doComplete(3, false));
        s.transactionId = id;
        assertEquals(1, bench.sent("complete").size());
        assertEquals("[failure:Transaction Failed]", told.toString());

        // So is a 422 to the status check that follows unanswered completions
        s.transactionId = "000000000000000000000000";
        retrying("/api/complete", 3, "/api/status", 0, () -> pm.doComplete(3, false));
        s.transactionId = id;
        assertEquals(1, bench.sent("status").size());
        assertEquals("[failure:Transaction Failed]", told.toString());

        // doComplete(1, true): the one failure goes straight to a reversal with reason 68
        retrying("/api/complete", 1, "/api/status", 0, () -> pm.doComplete(1, true));
        assertEquals(1, bench.sent("complete").size());
        assertEquals("68", bench.lastIso("reversal").get("DE39").getAsString());
        assertEquals("[failure:Transaction reversed]", told.toString());
    }

    /** Makes the host drop the next requests to two paths, runs action and waits for the listener's answer. */
    private void retrying(String path, int drops, String otherPath, int otherDrops, Runnable action) throws Exception {
        // Each call queues count failed answers for one path; a count of 0 is passed for a path
        // that should answer.
        bench.host.post("/stub/outage", "{\"path\":\"" + path + "\",\"count\":" + drops + "}");
        bench.host.post("/stub/outage", "{\"path\":\"" + otherPath + "\",\"count\":" + otherDrops + "}");
        // Cleared only now, so the counts asserted afterwards cover this action alone.
        bench.sent.clear();
        told.clear();
        action.run();
        CardJobsTest.Bench.until(() -> !told.isEmpty());
    }

    @Test
    public void resultDataAndTheSignedBalance() {
        TransactionSession s = swiped(8, RUPAY, 0, 0);
        // A bare session reports pin_verified_status false and the masked card number, with no
        // balance, amount or rrn keys.
        HashMap<String, String> bare = s.getResultData();
        assertEquals("false", bare.get("pin_verified_status"));
        assertEquals("607153XXXXXX0011", bare.get("masked_pan"));
        assertFalse(bare.containsKey("account_balance") || bare.containsKey("amount") || bare.containsKey("rrn"));

        s.isPinEntered = true;
        // An empty rrn is kept as "" in the result data.
        s.rrn = "";
        s.void_amount = "150.75";
        s.apiRequest = new ApiRequest();
        s.apiRequest.amount = 123.45;
        // Identifier C gives the prefix "+ ", D gives "- ", and an empty identifier gives no
        // prefix.
        String[][] balances = {{"C", "+ "}, {"D", "- "}, {"", ""}};
        for (String[] b : balances) {
            told.clear();
            s.accountBalance = 1234.5;
            s.balance_identifier = b[0];
            pm.showAccountBalance();
            // 1234.5 is shown with grouping and two decimals as 1,234.50, after the prefix and any
            // non-digit currency text.
            assertTrue(told.get(0), told.get(0).matches("success:" + Pattern.quote(b[1]) + "\\D*1,234\\.50"));
            HashMap<String, String> data = s.getResultData();
            // account_balance keeps the raw number "1234.5", while balance_amount holds the text
            // given to the listener.
            assertEquals("1234.5", data.get("account_balance"));
            assertEquals(b[0], data.get("balance_identifier"));
            assertEquals(told.get(0).substring("success:".length()), data.get("balance_amount"));
        }
        HashMap<String, String> data = s.getResultData();
        assertEquals("true", data.get("pin_verified_status"));
        assertEquals("", data.get("rrn"));
        assertEquals("123.45", data.get("amount"));
        assertEquals("150.75", data.get("void_amount"));

        // With no identifier at all, the listener gets the plain success message instead of a
        // balance.
        s.balance_identifier = null;
        told.clear();
        pm.showAccountBalance();
        assertEquals("[success:Transaction Success]", told.toString());
    }

    @Test
    public void amountChecksOfTheCredentialStart() throws Exception {
        pm.setPasswordResetListener((PasswordResetListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PasswordResetListener.class}, (proxy, method, args) -> null));
        // A type that needs an amount refuses 0; a type that needs none refuses one
        Object[][] starts = {{0, 0, "Amount Should be greater than 0"}, {8, 500, "Transaction doesn't require amount"}};
        for (Object[] start : starts) {
            // Credentials are passed instead of a token.
            Intent intent = new Intent(bench.app, PaymentActivity.class).putExtra("LOGIN_ID", "user").putExtra("LOGIN_PASSWORD", "secret")
                    .putExtra("TRANSACTION_TYPE", (int) start[0]).putExtra("AMOUNT", (int) start[1]);
            PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
            CardJobsTest.Bench.until(activity::isFinishing);
            // Each refusal finishes the activity with result code 3 and the message in "error".
            assertEquals(3, shadowOf(activity).getResultCode());
            assertEquals(start[2], shadowOf(activity).getResultIntent().getStringExtra("error"));
        }
        // The amount checks refuse the start before any request is sent.
        assertTrue(bench.sent.isEmpty());
    }
}
