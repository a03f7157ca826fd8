/*
 * Shows a screen that lets the user pick an already-bonded Bluetooth device whose name begins with
 * "VM30". Picking one stores its address in PaymentManager and finishes with result code 1200,
 * returning an intent aimed at PaymentActivity. On startup and on the scan button,
 * checkBluetoothPermission leads to scanDevices: on API 31 and up it passes through runtime
 * permission checks first. If Bluetooth is off, scanDevices starts an enable request, and
 * onActivityResult scans again once that request returns RESULT_OK. The static firstConnected flag
 * is shared with isConnected and lasts for the whole process.
 */
package in.raltevik.payment.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import in.raltevik.payment.sdk.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BluetoothActivity extends AppCompatActivity {
    /**
     * Used as the request code for the Bluetooth enable intent, and also checked in
     * onRequestPermissionsResult.
     */
    public static int REQUEST_BLUETOOTH = 1;
    private BluetoothAdapter bTAdapter;
    ArrayList<BluetoothDevice> bluetoothDevices;
    ListView listView;
    BluetoothListAdapter bluetoothListAdapter;
    LinearLayout progressLayout;
    FloatingActionButton floatingActionButton;
    /**
     * The intent that launched this screen. On selection it is reused as the result intent so that
     * its extras go back to the caller.
     */
    Intent extraIntent;
    /**
     * Static, so its value is shared by every caller of isConnected and lasts until the process
     * ends; only isConnected sets it.
     */
    public static boolean firstConnected = false;
    Toolbar appbar;
    ProgressBar progressBar;

    /**
     * Reads the enabled state of the default adapter on each call; no instance of this activity is
     * needed.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        return mAdapter.isEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raltevik_activity_bluetooth);

        extraIntent = getIntent();
        progressBar = findViewById(R.id.progress_bar);
        listView = findViewById(R.id.bluetoothList);
        progressLayout = findViewById(R.id.blProgressBar);
        floatingActionButton = findViewById(R.id.scanBluetoothDevice);
        appbar=findViewById(R.id.appbar);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is read again before each check, so a scan started from the button
                // uses the current default adapter.
                bTAdapter = BluetoothAdapter.getDefaultAdapter();
                checkBluetoothPermission();
            }
        });
        bTAdapter = BluetoothAdapter.getDefaultAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BluetoothDevice bluetoothDevice = bluetoothListAdapter.getItem(position);
                PaymentManager.getInstance().setMacAddress(bluetoothDevice.getAddress());
                Intent intent = null;
                // When the launching intent had extras, it is retargeted to PaymentActivity and
                // returned as the result, so those extras (for example connectivity_error) go back
                // with it; otherwise a fresh intent with no extras is returned.
                if (extraIntent != null && extraIntent.getExtras() != null) {
                    extraIntent.setClass(BluetoothActivity.this, PaymentActivity.class);
                    intent = extraIntent;
                } else {
                    intent = new Intent(BluetoothActivity.this, PaymentActivity.class);
                }
                // Result code 1200 marks a completed selection. Back returns RESULT_CANCELED
                // instead.
                BluetoothActivity.this.setResult(1200, intent);
                BluetoothActivity.this.finish();
            }
        });
        // getDefaultAdapter returns null on a device with no Bluetooth support. In that case the
        // dialog's only button ends the whole process through System.exit(0), and no scan is
        // attempted.
        if (bTAdapter == null) {
            (new AlertDialog.Builder(BluetoothActivity.this))
                    .setTitle("Not compatible").setMessage("Your phone does not support Bluetooth")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            System.exit(0);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            checkBluetoothPermission();
        }
        // Runs at once after the permission or scan call and does not wait for any result, so the
        // list is shown even while an enable or permission request is still pending.
        progressLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // An optional error message passed in by the caller is shown once, as a long snackbar.
        if (extraIntent != null && extraIntent.getExtras() != null && extraIntent.hasExtra("connectivity_error")) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), extraIntent.getStringExtra("connectivity_error"), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        ThemeUtils.setStatusBar(this,getWindow());
        ThemeUtils.setFloatActionBackgroundTint(floatingActionButton);
        ThemeUtils.setToolBar(appbar);
        ThemeUtils.setPrimaryColor(progressBar);
    }

    /**
     * Sent with both permission requests, so that onRequestPermissionsResult can tell their
     * results apart from REQUEST_BLUETOOTH.
     */
    public static int REQUEST_PERMISSION_BLUETOOTH_12 = 111;

    private void checkBluetoothPermission() {
        // Build.VERSION_CODES.S is API 31. Below it, the code goes straight to scanning without
        // any runtime permission check here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkPermission();
        } else {
            scanDevices();
        }
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of the five checks equals
     * PERMISSION_GRANTED only when each one is granted; a single denial gives -1 and leads into
     * the request branch.
     */
    private void checkPermission() {
        // check if all permissions are granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) +
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) +
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) +
                        ContextCompat.checkSelfPermission(this, "android.hardware.BLUETOOTH") +
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            // The system dialog is requested directly only when no rationale is due for any of the
            // four permissions. If any rationale is due, a snackbar is shown first and its ENABLE
            // action makes the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.BLUETOOTH_CONNECT) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.BLUETOOTH_SCAN) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.BLUETOOTH_ADMIN) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.BLUETOOTH)) {
                System.out.println("SDK_VERSION : " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The order of this array fixes the order of grantResults: BLUETOOTH_CONNECT
                    // is index 0 and BLUETOOTH_SCAN is index 1, which is how
                    // onRequestPermissionsResult reads them.
                    requestPermissions(new String[]
                                    {
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                            Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.BLUETOOTH_ADMIN,
                                            Manifest.permission.BLUETOOTH
                                    },
                            REQUEST_PERMISSION_BLUETOOTH_12);
                } else {
                    scanDevices();
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions to pair device", Snackbar.LENGTH_INDEFINITE)
                        .setAction(
                                "ENABLE",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            // Keeps BLUETOOTH_CONNECT at index 0 and
                                            // BLUETOOTH_SCAN at index 1, matching the indices read
                                            // in onRequestPermissionsResult. The fourth slot lists
                                            // "android.hardware.BLUETOOTH" instead of BLUETOOTH.
                                            requestPermissions(new String[]
                                                            {
                                                                    Manifest.permission.BLUETOOTH_CONNECT,
                                                                    Manifest.permission.BLUETOOTH_SCAN,
                                                                    "android.hardware.BLUETOOTH",
                                                                    Manifest.permission.BLUETOOTH_ADMIN
                                                            },
                                                    REQUEST_PERMISSION_BLUETOOTH_12);
                                        } else {
                                            scanDevices();
                                        }
                                    }
                                })
                        .show();

            }
        } else {
            scanDevices();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the CONNECT and SCAN results decide the outcome; the ADMIN and other entries are
        // ignored. If either of the two is denied, the snackbar sends the user to the app's
        // settings page instead of asking again.
        if (requestCode == REQUEST_PERMISSION_BLUETOOTH_12) {
            if (grantResults.length > 0) {
                boolean btScan = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean btConnect = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (btScan && btConnect) {
                    scanDevices();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions pair device", Snackbar.LENGTH_INDEFINITE)
                            .setAction(
                                    "ENABLE",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openAppSettings();
                                        }
                                    })
                            .show();
                }
            }
        } else if (requestCode == REQUEST_BLUETOOTH) {
            // With this code, only the first result is read. A denial leaves the screen as it is,
            // with no message.
            if (grantResults.length > 0) {
                boolean btAdmin = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (btAdmin) {
                    scanDevices();
                }

            }

        }
    }

    /**
     * Opens the system details page for this app's own package, where the user can grant the
     * permissions by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reached from the PAIR action shown when no bonded device exists, so the user can pair a
     * device and then scan again.
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the enable request leads to a new scan. Any other result code
        // leaves the list as it was.
        if (requestCode == REQUEST_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                scanDevices();
            } else if (requestCode == REQUEST_PERMISSION_BLUETOOTH_12) {
                checkBluetoothPermission();
            }
        }
    }

    /**
     * Lists only already-bonded devices and runs no discovery. bTAdapter must be non-null here. If
     * the adapter is off, an enable request is started and the list is built once the request
     * returns RESULT_OK.
     */
    public void scanDevices() {
        if (!this.bTAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_BLUETOOTH);
            return;
        }

        Set<BluetoothDevice> bondedDevices = this.bTAdapter.getBondedDevices();
        // A new list and adapter are built on every call, so scanning again replaces the shown
        // devices and never appends duplicates.
        this.bluetoothDevices = new ArrayList<>();
        this.bluetoothListAdapter = new BluetoothListAdapter(this.bluetoothDevices, this);
        this.listView.setAdapter(this.bluetoothListAdapter);
        BluetoothDevice device;
        if (bondedDevices.size() > 0) {
            Iterator<BluetoothDevice> deviceIterator = bondedDevices.iterator();

            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                String deviceName = device.getName();
                // The name must be longer than four characters, so "VM30" alone is skipped while
                // "VM30-0001" is listed, and one not yet known is skipped. The prefix comparison
                // is case-sensitive.
                if (deviceName != null && deviceName.length() > 4) {
                    String namePrefix = deviceName.substring(0, 4);
                    if (namePrefix.equals("VM30")) {
                        this.bluetoothListAdapter.addDevice(device);
                    }
                }
            }
        }

        // This checks all bonded devices, not the filtered ones. If devices are bonded but none of
        // them match "VM30", the list stays empty and no snackbar is shown.
        if (bondedDevices.size() == 0) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please pair VM30 device to initiate connection", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("PAIR", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBluetoothSettings();
                }
            }).show();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Gives the caller a non-null, empty intent together with RESULT_CANCELED, which is
        // distinct from the 1200 selection code.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Returns false for a null address. The first call in a process that passes an address returns
     * true without checking anything, and it sets firstConnected, so only later calls query the
     * connection state. It also returns false when the Bluetooth service is missing or
     * BLUETOOTH_CONNECT is not granted.
     */
    public static boolean isConnected(Context context, String macAddress) {
        if (macAddress == null)
            return false;
        if (!firstConnected) {
            firstConnected = true;
            return true;
        }
        boolean isConnected = false;
        BluetoothManager btMgr =
                (BluetoothManager) context.
                        getSystemService(Context.BLUETOOTH_SERVICE);
        if (btMgr == null)
            return false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Only devices connected over the GATT profile are searched. The address must match
        // exactly, letter case included, and the loop stops at the first match whatever its state.
        for (BluetoothDevice device : btMgr.getConnectedDevices
                (BluetoothProfile.GATT)) {
            if (device.getAddress()
                    .equals(macAddress)) {
                // Even a device with a matching address counts as connected only if its GATT state
                // is STATE_CONNECTED.
                if (btMgr.getConnectionState(device, BluetoothProfile.GATT) ==
                        BluetoothProfile.STATE_CONNECTED)
                    isConnected = true;
                break;
            }
        }
        return isConnected;
    }
}
