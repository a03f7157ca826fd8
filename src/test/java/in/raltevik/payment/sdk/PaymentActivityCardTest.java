/*
 * Launches PaymentActivity for a card transaction with a stored login token, TID, MID and both
 * key-exchange flags, and checks that it reaches the card detection screen. Before building the
 * activity, the test grants location permissions, enables Bluetooth, initialises
 * TerminalParameters and switches on the reader. The test then shows that cancelling from that
 * screen ends in the failure summary.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityCardTest {

    /**
     * The same reader address goes to PaymentManager and to SystemApi.switchOn, so the activity
     * and the reader API refer to one device.
     */
    private static final String READER = "00:1B:10:30:00:01";

    @Test
    public void storedTokenLaunchWaitsForACardOnTheDetectionScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TerminalParameters.getInstance().init(app);
        PaymentManager.getInstance().setMacAddress(READER);
        SystemApi.switchOn(READER);

        // AMOUNT is in minor units: 12345 is shown as 123.45 below.
        Intent intent = new Intent(app, PaymentActivity.class)
                .putExtra("TOKEN", "merchant-token").putExtra("TID", "10000001").putExtra("MID", "200000000000001")
                .putExtra("KEY_EXCHANGE_STATUS", true).putExtra("AEPS_KEY_EXCHANGE_STATUS", true)
                .putExtra("TRANSACTION_TYPE", 0).putExtra("AMOUNT", 12345);
        // setup() drives the activity through create, start and resume before the test polls.
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();

        CardDetectFragment screen = null;
        // Polls at most 200 times with 25 ms sleeps, about 5 s. The fragment is looked up again
        // each pass because the container may still hold another fragment or none.
        for (int i = 0; i < 200 && (screen == null || screen.getView() == null
                || screen.getView().findViewById(R.id.close_txn).getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(25);
            // idle() runs posted main-thread work, and the sleep before it gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            screen = (CardDetectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
        }
        assertNotNull(screen);
        View view = screen.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.container_card_processing).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.close_txn).getVisibility());
        assertEquals("123.45", ((TextView) view.findViewById(R.id.amount)).getText().toString());
        assertTrue(LcdApi.getScreen().contains("Insert, swipe or tap card"));
        // The intent's TID and TOKEN extras end up in the TerminalParameters singleton.
        assertEquals("10000001", TerminalParameters.getInstance().getTid());
        assertEquals("merchant-token", TerminalParameters.getInstance().getLoginToken());

        // Cancelling stops the wait and the screen shows the failure.
        view.findViewById(R.id.close_txn).performClick();
        // Uses the same bound as above. The view captured before the click is polled, so the
        // cancel must update this fragment's view in place.
        for (int i = 0; i < 200 && view.findViewById(R.id.container_summary_failed_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Cancelled by user", ((TextView) view.findViewById(R.id.txt_status_message_failed)).getText().toString());
    }
}
