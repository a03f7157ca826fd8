/*
 * Robolectric tests of the Bluetooth reader pick. The first test drives the whole path: a config
 * zip in Downloads is synced into ConfigManager, and PaymentActivity fails to reach the stored
 * reader and opens BluetoothActivity for a result. There the single listed VM30 reader is picked,
 * its MAC is stored and returned, and PaymentActivity connects and shows the card screen. The
 * second test checks the dialog shown when the device has no Bluetooth. tearDown stops any EMV
 * process and deletes the zip so neither PaymentManager state nor the file leaks into the next
 * test.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import in.raltevik.payment.sdk.app.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    /**
     * The exact JSON written to the zip's AID.json; ConfigManager is later expected to return this
     * string unchanged under the key aid.
     */
    private static final String AID = "[{\"aid\":\"A0000000031010\"}]";
    private File zip;

    @After
    public void tearDown() {
        PaymentManager.getInstance().stopCurrentEmvProcess("test over");
        if (zip != null) zip.delete();
    }

    private static BluetoothDevice bonded(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void configIsSyncedThenAReaderThatDoesNotConnectIsPickedAndThePaymentGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A config zip in the Downloads folder, as a terminal management tool leaves it
        ConfigManager.INSTANCE.setStorage(null);
        // Storage is re-checked and old config cleared first, so the aid assertion can pass only
        // because of this zip.
        ConfigManager.INSTANCE.checkStorage(app);
        ConfigManager.INSTANCE.clearConfig();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        zip = new File(downloads, "config.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("AID.json"));
            out.write(AID.getBytes(StandardCharsets.UTF_8));
        }
        // The stored reader is off; another VM30 is bonded and on
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Four bonded devices: the powered VM30-0002, a headset, one named plain "VM30" and one
        // with no name. The stored MAC is not among them. Only 00:1B:10:30:00:02 is later expected
        // in the pick list.
        shadowOf(adapter).setBondedDevices(Set.of(bonded("00:1B:10:30:00:02", "VM30-0002"),
                bonded("00:1B:10:30:00:09", "Headset"), bonded("00:1B:10:30:00:03", "VM30"), bonded("00:1B:10:30:00:04", null)));
        TerminalParameters.getInstance().init(app);
        // The stored reader 00:1B:10:30:00:01 is never switched on, so the connection fails and
        // PaymentActivity turns to BluetoothActivity.
        PaymentManager.getInstance().setMacAddress("00:1B:10:30:00:01");
        // Only this reader answers; it is the one the list must offer and the one the payment
        // later connects to.
        SystemApi.switchOn("00:1B:10:30:00:02");

        Intent intent = new Intent(app, PaymentActivity.class)
                .putExtra("TOKEN", "merchant-token").putExtra("TID", "10000001").putExtra("MID", "200000000000001")
                .putExtra("KEY_EXCHANGE_STATUS", true).putExtra("AEPS_KEY_EXCHANGE_STATUS", true)
                .putExtra("TRANSACTION_TYPE", 0).putExtra("AMOUNT", 5000);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // The flow runs asynchronously, so the test polls until an activity-for-result start is
        // recorded instead of asserting at once.
        HomeActivityTest.waitFor(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);

        // checkFiles synced the zip before the flow went on to the reader
        assertEquals(AID, ConfigManager.INSTANCE.getString("aid"));
        ShadowActivity.IntentForResult opened = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(BluetoothActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The request code of the reader pick; the result returned below must carry the same 1200.
        assertEquals(1200, opened.requestCode);
        assertEquals("Failed to connect to the device", opened.intent.getStringExtra("connectivity_error"));

        // The system grants the Bluetooth permissions asked for; the bonded VM30 readers are listed
        // (a copy, as the system hands a started activity its own)
        BluetoothActivity pick = Robolectric.buildActivity(BluetoothActivity.class, new Intent(opened.intent)).setup().get();
        // BluetoothActivity asks for permissions during setup. Answering its last request with
        // every permission granted lets it list the bonded devices.
        String[] asked = shadowOf(pick).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        pick.onRequestPermissionsResult(shadowOf(pick).getLastRequestedPermission().requestCode, asked, granted);
        ListView list = pick.findViewById(R.id.bluetoothList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("00:1B:10:30:00:02", ((BluetoothDevice) list.getAdapter().getItem(0)).getAddress());

        // The pick stores the MAC and returns to PaymentActivity, which connects and waits for a card
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Clicking row 0 stores that MAC in TerminalParameters before the activity finishes.
        assertEquals("00:1B:10:30:00:02", TerminalParameters.getInstance().getMacAddress());
        assertTrue(pick.isFinishing());
        assertEquals(1200, shadowOf(pick).getResultCode());
        Intent back = shadowOf(pick).getResultIntent();
        assertEquals(PaymentActivity.class.getName(), back.getComponent().getClassName());
        // Robolectric doesn't route the result by itself, so it is handed to PaymentActivity with
        // the original request intent and code.
        shadowOf(payment).receiveResult(opened.intent, 1200, back);
        // Waits until CardDetectFragment sits in the payment frame with its close button visible,
        // the sign that the flow reached card waiting.
        HomeActivityTest.waitFor(() -> {
            CardDetectFragment screen = (CardDetectFragment) payment.getSupportFragmentManager().findFragmentById(R.id.payment_frame_container);
            return screen != null && screen.getView() != null
                    && screen.getView().findViewById(R.id.close_txn).getVisibility() == View.VISIBLE;
        });
        assertTrue(SystemApi.isConnected());
        assertTrue(LcdApi.getScreen().contains("Insert, swipe or tap card"));
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldSo() {
        // Makes the adapter report no Bluetooth support, so BluetoothActivity shows its dialog
        // during setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, "android.hardware.BLUETOOTH", Manifest.permission.BLUETOOTH_ADMIN);
        Robolectric.buildActivity(BluetoothActivity.class).setup();
        // The dialog's text is read from android.R.id.message, the message view of a standard
        // AlertDialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your phone does not support Bluetooth", message.getText().toString());
    }
}
