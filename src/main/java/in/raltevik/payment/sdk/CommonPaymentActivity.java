/*
 * Runs a payment flow for a calling app and returns the outcome as a result Intent. The caller's
 * extras are copied into the RaltevikPaymentConstants singleton, and the transaction type then
 * selects an amount screen, a UPI QR dialog, an AePS fingerprint flow or card detection. For AePS,
 * merchant authentication and the AePS key are checked first. A scanner app is then launched
 * through an activity-result launcher, and its PID data goes to PaymentManager, whose listener
 * drives AepsDetectFragment. For UPI, a QR code is shown with a three-minute count-down, and the
 * outcome comes from a Socket.IO event named after the transaction id or, on timeout, from polling
 * the status endpoint up to three times. storeIntentData must run before navigatePaymentScreen,
 * because routing reads the type and amount it stores; checkSync and checkLocation add config sync
 * and location lookup behind permission checks.
 */
package in.raltevik.payment.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import in.raltevik.payment.sdk.aeps.AepsDetectFragment;
import in.raltevik.payment.sdk.aeps.AepsTransactionListener;
import in.raltevik.payment.sdk.aeps.Tools;
import in.raltevik.payment.sdk.aeps.TransactionAmountParameters;
import in.raltevik.payment.sdk.app.ConfigManager;
import in.raltevik.payment.sdk.app.LocationHelper;
import in.raltevik.payment.sdk.app.PermissionUtils;
import in.raltevik.payment.sdk.utils.LogUtils;
import in.raltevik.payment.sdk.utils.ShareUtils;
import in.raltevik.payment.sdk.utils.ThemeUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CommonPaymentActivity extends AppCompatActivity {

    /**
     * Prefix logged with each error message in the scanner-result handler.
     */
    static final String errorTag = "Error : ";
    /**
     * Taken from this class's own simple name, so a subclass still logs under
     * CommonPaymentActivity.
     */
    static String LOG_MSG_TAG = CommonPaymentActivity.class.getSimpleName();
    static final String LOCATION_PERMISSION_TAG = "Location Permission:";
    /**
     * Tag used only by dumpIntent.
     */
    static String LOG_TAG = "intent_dump_raltevik";
    /**
     * Compared with the socket event's status field and written into transactionSuccessResultData
     * under "status"; UPI_STATUS_FAILED marks a poll that did not succeed.
     */
    public static final String UPI_STATUS_SUCCESS = "success";
    public static final String UPI_STATUS_FAILED = "failed";

    LinearLayout splashScreen;
    ImageView splashScreenLogo;
    TextView progressBarText;
    TextView keyInjectionRetry;
    ProgressBar round_progress_bar;
    RelativeLayout mainLayout;
    /**
     * Raw logo bytes from the LOGO extra, kept so the UPI success screen can pass them to
     * CardDetectFragment; null when the caller sent a drawable id instead.
     */
    byte[] logo;
    ImageView icClose;
    /**
     * Returns the fingerprint scanner app's result, whose PID_DATA extra feeds
     * parsePidDataWithHashmap.
     */
    ActivityResultLauncher<Intent> scannerResultLauncher;
    /**
     * Amount in currency units shown on the UPI success screen, set from transactionAmount / 100
     * when the QR request succeeds.
     */
    double upiAmount;
    /**
     * Id of the UPI transaction once its success is confirmed by the socket event or the status
     * poll; upiSuccessCallback copies it into the result data.
     */
    String transaction_id;
    /**
     * Used as the context for toasts, ShareUtils reports and the AePS and UPI fragments.
     */
    PaymentActivity paymentActivity;
    Toolbar toolbar;
    RelativeLayout closeTransaction;
    /**
     * Fields of the last PID response, replaced on each scanner result; errCode and errInfo decide
     * whether the transaction starts.
     */
    HashMap<String, String> pidMapData = new HashMap<>();
    /**
     * Success screen built for UPI results in upiSuccessCallback.
     */
    CardDetectFragment cardDetectionFragment;
    private Intent data;
    private int requestCode;
    private int resultCode;
    /**
     * Fragment the AePS listeners update; it must be assigned before a scanner result is
     * processed.
     */
    AepsDetectFragment aepsDetectFragment;
    /**
     * Holds the AMOUNT extra in minor units, e.g. 12550 for 125.50; the AePS path overwrites it
     * with the divided value, so its unit depends on which step set it last.
     */
    double transactionAmount;
    String mobileNumber;
    LinearLayout transactionListLayout;
    /**
     * Three-minute UPI timer built in callUpiApi; its onFinish starts the status poll, and the
     * cancel dialogs trigger that path by calling onFinish directly.
     */
    CountDownTimer countDownTimer;
    /**
     * The UPI QR dialog; dismissing it stops the timer and disconnects the socket.
     */
    Dialog upiDialog;
    TransactionListener transactionListener;
    /**
     * Key-value pairs that transactionSuccess copies into the finishing Intent; filled by the AePS
     * listeners or, for UPI, created fresh by showUpiScanToPayDialog and extended by the QR,
     * status and charge-slip steps.
     */
    HashMap<String, String> transactionSuccessResultData;
    /**
     * Socket listening for the UPI status event; disconnected when the UPI dialog is dismissed.
     */
    Socket upiSocket;
    /**
     * Created in onCreate; it also receives this activity's results and resume events.
     */
    private LocationHelper locationHelper;
    /**
     * Set by checkSync and used by both storage-permission result paths, which expect it to be
     * non-null.
     */
    private ConfigManager.Callback configCallback;

    /**
     * Logs the key name of every extra between start and end markers, at error level; an Intent
     * without extras logs nothing.
     */
    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Timber.tag(LOG_TAG).e("Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                // only key names are logged, values may hold credentials
                Timber.tag(LOG_TAG).e("[" + key + "]");
            }
            Timber.tag(LOG_TAG).e("Dumping Intent end");
        }
    }

    /**
     * Binds the views, wires the toolbar, retry and close controls, and registers the scanner
     * launcher; routing waits for later calls such as storeIntentData and navigatePaymentScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragment is restored: the payment screens take their activity and amounts in
        // their constructors, and the flow below is built again from the Intent.
        super.onCreate(null);

        // Keeps the display on while the payment screens wait for a card, a fingerprint or a UPI
        // payment.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.raltevik_activity_payment);
        splashScreen = findViewById(R.id.splash);
        splashScreenLogo = findViewById(R.id.splashScreenLogo);
        progressBarText = findViewById(R.id.progressBarText);
        keyInjectionRetry = findViewById(R.id.retry_txt);
        round_progress_bar = findViewById(R.id.progressBar);
        mainLayout = findViewById(R.id.main);
        locationHelper = new LocationHelper(this);

        transactionListLayout = findViewById(R.id.transaction_list_layout);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow cancels the whole transaction: the caller gets a cancelled result when a
        // transaction type was given, or the home screen appears when it was not.
        toolbar.setNavigationOnClickListener(v -> {
            transactionListLayout.setVisibility(View.GONE);
            cancelTransaction("Transaction Cancelled");
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        closeTransaction = findViewById(R.id.closeTransaction);
        closeTransaction.setVisibility(View.GONE);

        // The retry text does not repeat the key exchange; it ends the activity through
        // exitActivity with result code 3.
        keyInjectionRetry.setOnClickListener(v -> {
            LogUtils.printLog(LOG_MSG_TAG,"Key_Exchange_Retry_Initiated...");
            exitActivity("Key Exchange Failed");
        });

        // Asks for confirmation before finishing; see confirmTransactionDialog.
        closeTransaction.setOnClickListener(v -> {
            confirmTransactionDialog();
        });

        // AndroidX requires activity-result launchers to be registered before the activity reaches
        // STARTED, which is why this is done in onCreate and not when the scanner is launched.
        scannerResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Results other than RESULT_OK, or results without data, are ignored without a
                    // message, leaving the current screen as it was.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data_ = result.getData();
                        if (data_ != null) {
                            String PID_DATA = data_.getStringExtra("PID_DATA");
                            if (PID_DATA != null) {
                                Timber.tag("ActivityResultLauncher : ").d(PID_DATA);
                                // Any exception from parsing ends here as a toast, including the
                                // NullPointerException that parsePidDataWithHashmap raises when
                                // errCode or errInfo is absent.
                                try {
                                    parsePidDataWithHashmap(PID_DATA);
                                } catch (Exception e) {
                                    Timber.tag("ActivityResultLauncher : ").d("%s %s", errorTag, e.getMessage());
                                    Toast.makeText(paymentActivity, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                Timber.tag("ActivityResultLauncher : ").d("%s %s", errorTag, "PID_DATA_NULL");
                                Toast.makeText(paymentActivity, "Please connect the Scanner", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                });
    }

    /**
     * Parses the PID XML into pidMapData and starts the transaction only when errCode is "0"; any
     * other code shows errInfo instead.
     */
    private void parsePidDataWithHashmap(String PID_DATA) throws XmlPullParserException {
        pidMapData = Tools.convertPidDataToXml(PID_DATA);

        // requireNonNull makes a response without errCode throw, and the launcher's catch turns
        // that into a toast.
        if (Objects.requireNonNull(pidMapData.get("errCode")).equalsIgnoreCase("0")) {
            Timber.tag("parsePidDataWithHashmap").d("success : %s", "0");
            LogUtils.printLog(LOG_MSG_TAG,"Initiating_AEPS_Transaction_With_PID...");
            initiateAepsTransaction(PID_DATA);
        } else {
            // A capture timeout ends an authentication transaction at once through exitActivity;
            // for other types, and for all other errors below, only a toast appears, so the user
            // can scan again.
            if (Objects.requireNonNull(pidMapData.get("errInfo")).equalsIgnoreCase("Capture timed out")) {
                try {
                    String errInfo = pidMapData.get("errInfo");
                    if (errInfo != null && !errInfo.isEmpty()) {
                        Timber.tag("parsePidDataWithHashmap").d(errInfo);
                        Toast.makeText(paymentActivity, errInfo, Toast.LENGTH_SHORT).show();
                        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
                            exitActivity(errInfo);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.printLog(LOG_MSG_TAG,"Error "+e.getMessage());
                }
            } else {
                try {
                    String errInfo = pidMapData.get("errInfo");
                    if (errInfo != null && !errInfo.isEmpty()) {
                        Timber.tag("parsePidDataWithHashmap").d(errInfo);
                        Toast.makeText(paymentActivity, errInfo, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    LogUtils.printLog(LOG_MSG_TAG,"Error "+e.getMessage());
                }
            }
        }
    }

    /**
     * Hands the PID block to PaymentManager, using the merchant-authentication call for
     * AEPS_AUTHENTICATION and the regular AePS call otherwise; the listener then drives
     * aepsDetectFragment.
     */
    private void initiateAepsTransaction(String PID_DATA) {
        LogUtils.printLog("AEPS -> ", "Transaction initiating...");
        // A latch built with a count of zero lets the await below return at once, so this method
        // does not block; outcomes arrive only through the listener.
        CountDownLatch latch = new CountDownLatch(0);

        // aepsDetectFragment must already be assigned; navigatePaymentScreen or startAepsManual
        // set it before the scanner result arrives.
        aepsDetectFragment.showProgressScreen(getString(R.string.msg_please_wait));

        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
            PaymentManager.getInstance().doAepsMerchantAuthTransaction(latch, PID_DATA, new AepsTransactionListener() {
                @Override
                public void transactionSuccess(HashMap<String, String> data_, String message) {
                    // The result map is stored before the fragment is told, because
                    // transactionSuccess later copies transactionSuccessResultData into the
                    // finishing Intent.
                    runOnUiThread(() -> {
                        transactionSuccessResultData = data_;
                        ShareUtils.sendTransactionStatus(paymentActivity, data_);
                        aepsDetectFragment.transactionAuthenticationSuccess(transactionSuccessResultData, "Authentication Success");
                    });

                }

                @Override
                public void transactionFailed(String errorCode, String msg) {
                    // For authentication failures, the listener's message is replaced with an
                    // empty one.
                    aepsDetectFragment.transactionAuthenticationFailed(errorCode, "");
                }

                @Override
                public void transactionStarted() {
                    aepsDetectFragment.showProgressScreen("Please wait...");
                }

                @Override
                public void keyExchangeRequired(String s) {
                    // A key-exchange demand ends the activity through confirmKeyExchangeLogout,
                    // which also reports a session timeout.
                    runOnUiThread(() -> confirmKeyExchangeLogout());
                }

                @Override
                public void transactionCompleted(String s) {
                }
            });
        } else {
            PaymentManager.getInstance().doAepsTransaction(latch, PID_DATA, new AepsTransactionListener() {
                @Override
                public void transactionSuccess(HashMap<String, String> data_, String message) {

                    runOnUiThread(() -> {

                        transactionSuccessResultData = data_;
                        ShareUtils.sendTransactionStatus(paymentActivity, data_);
                        aepsDetectFragment.transactionSuccess(transactionSuccessResultData, message);
                    });

                }

                @Override
                public void transactionFailed(String errorCode, String msg) {
                    // Runs on whatever thread the listener uses; the success path, by contrast,
                    // switches to the UI thread.
                    aepsDetectFragment.transactionFailed(errorCode, msg);
                }

                @Override
                public void transactionStarted() {
                    aepsDetectFragment.showProgressScreen("Please wait...");
                }

                @Override
                public void keyExchangeRequired(String s) {

                    runOnUiThread(() -> confirmKeyExchangeLogout());
                }

                @Override
                public void transactionCompleted(String s) {
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes sure the AePS key is present, then launches a scanner: the build check chooses between
     * a scanner-choice dialog and the single intent from Utils.checkApplicationBuildType. If the
     * key exchange fails, no scanner is launched; only the log line and the exchange's failure
     * toast result.
     */
    public void startFingerPrintScanner() {

            LogUtils.printLog(LOG_MSG_TAG,"startFingerPrintScannerInit");

            checkAepsKeyInjection(keyExchangeStatus -> {
                if (keyExchangeStatus) {

                    LogUtils.printLog(LOG_MSG_TAG, "KEY-SUCCESS");
                    boolean vm30 = Utils.checkApplicationBuildTypeVM30("vm30");
                    if (vm30) {
                        LogUtils.printLog(LOG_MSG_TAG,"FlavorTypeVM30");
                        selectScannerTypeForVM30();
                    } else {

                        Intent i = Utils.checkApplicationBuildType("vm30");

                        if (i != null) {
                            try {
                                LogUtils.printLog(LOG_MSG_TAG, "Launching_FingerPrintScanner");
                                // A launch failure, such as no installed app handling the intent,
                                // ends as a toast instead of a crash.
                                scannerResultLauncher.launch(i);
                            } catch (Exception e) {
                                LogUtils.printLog(LOG_MSG_TAG, "Error | " + e.getMessage());
                                Toast.makeText(paymentActivity, "Scanner not found!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            LogUtils.printLog(LOG_MSG_TAG, "Intent_Scanner_Not_Found!");
                        }
                    }

                } else {
                    LogUtils.printLog(LOG_MSG_TAG,"AEPS_KEY_EXCHANGE_FAILED!");
                }
            });
    }

    /**
     * Delegates to PaymentManager; the callback decides whether navigatePaymentScreen continues
     * into AePS or ends with result 99.
     */
    private void checkMerchantAuthStatus(MerchantAuthStatusInterface masi) {

        LogUtils.printLog(LOG_MSG_TAG,"Checking_Merchant_Auth_Status_Init");

        PaymentManager.getInstance().doCheckMerchantAuthStatus(masi);
    }

    /**
     * Lets the user pick one of four scanner types, then starts the matching capture through
     * selectedScannerTypeForVM30.
     */
    public void selectScannerTypeForVM30() {

        final String[] scannerList = {RaltevikPaymentConstants.AEPS_SCANNER_TYPE_ARATEK_400, RaltevikPaymentConstants.AEPS_SCANNER_TYPE_ARATEK_600, RaltevikPaymentConstants.AEPS_SCANNER_TYPE_MANTRA_MFS100, RaltevikPaymentConstants.AEPS_SCANNER_TYPE_MORPHO_MSO_1300};

        // Posted to the UI thread because this can be reached from the key-exchange callback.
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)

                    .setCancelable(false)
                    .setTitle("Select scanner type")
                    .setSingleChoiceItems(scannerList, 0, null)
                    .setPositiveButton("continue", (dialog, which) -> {
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        dialog.dismiss();
                        selectedScannerTypeForVM30(scannerList[selectedPosition]);
                    }).setNegativeButton("cancel", (dialog, which) -> {

                        dialog.dismiss();
                    }).show();
        });
    }

    /**
     * Maps the chosen name, ignoring case, to a Tools PID request intent; an unknown name leaves
     * the intent null and shows the scanner-not-found toast.
     */
    private void selectedScannerTypeForVM30(String scannerType) {

        LogUtils.printLog(LOG_MSG_TAG,"VM30_Scanner_Type | " + scannerType);

        Intent intent = null;
        if (scannerType.equalsIgnoreCase(RaltevikPaymentConstants.AEPS_SCANNER_TYPE_ARATEK_400)) {
            intent = Tools.wposPidRequest();
        } else if (scannerType.equalsIgnoreCase(RaltevikPaymentConstants.AEPS_SCANNER_TYPE_MANTRA_MFS100)) {
            intent = Tools.mantraPidRequest();
        } else if (scannerType.equalsIgnoreCase(RaltevikPaymentConstants.AEPS_SCANNER_TYPE_MORPHO_MSO_1300)) {
            intent = Tools.morphoPidRequest();
        } else if (scannerType.equalsIgnoreCase(RaltevikPaymentConstants.AEPS_SCANNER_TYPE_ARATEK_600)) {
            intent = Tools.aratekA600PidRequest();
        } else {
            LogUtils.printLog(LOG_MSG_TAG,"SCANNER_NOT_FOUND | " + scannerType);
        }

        if (intent != null) {
            try {
                LogUtils.printLog(LOG_MSG_TAG,"Initiating_Scanner_VM30 " + scannerType);
                scannerResultLauncher.launch(intent);
            } catch (Exception e) {
                LogUtils.printLog(LOG_MSG_TAG,"VM30_Scanner_Error | " + e.getMessage());
                Toast.makeText(paymentActivity, "Scanner not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            LogUtils.printLog(LOG_MSG_TAG,"Intent_Scanner_Not_Found!");

            Toast.makeText(paymentActivity, "Scanner not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the splash while checking. It reports true when a key is already usable or the
     * exchange succeeds, and false after a failed exchange; the callback is called once either
     * way.
     */
    private void checkAepsKeyInjection(CheckAEPSKeyExchange aepsKeyExchange) {
        runOnUiThread(() -> {
            splashScreen.setVisibility(View.VISIBLE);
        });

        LogUtils.printLog(LOG_MSG_TAG,"AEPS_KEY_STATUS_ "+TerminalParameters.getInstance().getAepsKeyExchangeCompleted());

        if (!checkAepsKeyAvailabilityStatus()) {

            LogUtils.printLog(LOG_MSG_TAG,"FETCHING_AEPS_KEY...");

            // The exchange runs with the stored login token.
            PaymentManager.getInstance().startAepsKeyExchange(new KeyExchangeListener() {
                @Override
                public void onSuccess() {

                    LogUtils.printLog(LOG_MSG_TAG,"AEPS_KEY_COMPLETED");

                    // Setting the flag makes the next check find the key usable and skip the
                    // exchange, provided the secret key is also non-empty.
                    TerminalParameters.getInstance().setAepsKeyExchangeCompleted(true);
                    splashScreen.setVisibility(View.GONE);
                    aepsKeyExchange.keyExchangeStatus(true);
                }

                @Override
                public void onFailure(String error) {

                    LogUtils.printLog(LOG_MSG_TAG,"AEPS_KEY_FAILED");
                    // The toast shows the error text from the key-exchange listener as it is.
                    Toast.makeText(paymentActivity, error, Toast.LENGTH_SHORT).show();

                    runOnUiThread(() -> {
                        splashScreen.setVisibility(View.GONE);
                    });
                    aepsKeyExchange.keyExchangeStatus(false);
                }
            }, TerminalParameters.getInstance().getLoginToken());

        } else {
            runOnUiThread(() -> {

                splashScreen.setVisibility(View.GONE);
            });
            aepsKeyExchange.keyExchangeStatus(true);
        }
    }

    /**
     * Needs both a non-empty secret key and the completed flag; with either missing, the result is
     * false and checkAepsKeyInjection starts a new exchange.
     */
    private boolean checkAepsKeyAvailabilityStatus() {

        boolean available = true;
        if (TerminalParameters.getInstance().getSecretKey().isEmpty()) {
            available = false;
        }
        if (!TerminalParameters.getInstance().getAepsKeyExchangeCompleted()) {
            available = false;
        }
        LogUtils.printLog("AEPS_KEY_STATUS -> ", available + "");

        return available;
    }

    /**
     * Copies the caller's extras into RaltevikPaymentConstants and styles the views, then returns
     * the same intent.
     */
    public Intent storeIntentData() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // TRANSACTION_TYPE defaults to -1, meaning no typed transaction: the constants below
            // stay unset, cancelTransaction shows the home screen, and navigatePaymentScreen
            // without a token opens the amount screen.
            int transactionType = -1;

            boolean isDebugMode = intent.getBooleanExtra("DEBUG_MODE", false);
            boolean isProduction = intent.getBooleanExtra("PRODUCTION", false);
            boolean isRetryTxn = intent.getBooleanExtra("RETRY_TXN", false);
            // Defaults to 15 * 1000 = 15000 ms when the caller omits it.
            long successDismissTimeOut = intent.getLongExtra("SUCCESS_DISMISS_TIMEOUT", 15 * 1000L);
            transactionType = intent.getIntExtra("TRANSACTION_TYPE", transactionType);
            // LOGO is read twice. getIntExtra returns the default icon when the extra holds a byte
            // array, and getByteArray below returns null when it holds an int, so the caller may
            // send either a drawable id or encoded image bytes.
            int logoRes = intent.getIntExtra("LOGO", R.drawable.ic_icon);
            int colorPrimary = intent.getIntExtra("COLOUR_ONE", R.color.raltevikColorPrimary);
            int bg = intent.getIntExtra("BG", R.drawable.sarata_bg_full);
            boolean isPrintReceipt = intent.getBooleanExtra("PRINT_RECEIPT", false);
            boolean isRePrintReceipt = intent.getBooleanExtra("REPRINT_RECEIPT", false);
            boolean isAutoPrint = intent.getBooleanExtra("AUTO_PRINT", false);

            // The three resource ids are saved before the ThemeUtils calls below style the
            // progress bar, texts, backgrounds, logo, toolbar and status bar.
            RaltevikPaymentConstants.getInstance().setBackgroundImageRes(bg);
            RaltevikPaymentConstants.getInstance().setLogoImageRes(logoRes);
            RaltevikPaymentConstants.getInstance().setPrimaryColorRes(colorPrimary);

            ThemeUtils.setPrimaryColor(round_progress_bar);
            ThemeUtils.setPrimaryColor(progressBarText);
            ThemeUtils.setPrimaryColor(keyInjectionRetry);
            ThemeUtils.setBackground(mainLayout);
            ThemeUtils.setBackground(splashScreen);
            ThemeUtils.setLogo(splashScreenLogo);
            ThemeUtils.setToolBar(toolbar);
            ThemeUtils.setStatusBar(this,getWindow());

            String app_version = intent.getStringExtra("APP_VERSION");
            // A missing APP_VERSION falls back to a fixed default string.
            app_version = app_version == null ? "4.0.20" : app_version;
            LogUtils.printLog("IntentAppVersion: ", app_version);

            // When image bytes are present, they replace the drawable logo on the splash and are
            // also stored as a bitmap in RaltevikPaymentConstants.
            logo = bundle.getByteArray("LOGO");
            if (logo != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
                RaltevikPaymentConstants.getInstance().setBitmap(bitmap);
                splashScreenLogo.setImageBitmap(bitmap);
            }

            String loginID = intent.getStringExtra("LOGIN_ID");
            String loginPassword = intent.getStringExtra("LOGIN_PASSWORD");
            String oldPassword = intent.getStringExtra("OLD_PASSWORD");
            String AUTH_DATA = intent.getStringExtra("AUTH_DATA");
            String AADHAAR_IIN = intent.getStringExtra("AADHAAR_IIN");
            String AADHAAR_UID = intent.getStringExtra("AADHAAR_UID");
            String AADHAAR_VID = intent.getStringExtra("AADHAAR_VID");
            String CUSTOM_FIELD1 = intent.getStringExtra("CUSTOM_FIELD1");
            String CUSTOM_FIELD2 = intent.getStringExtra("CUSTOM_FIELD2");
            String CUSTOM_FIELD3 = intent.getStringExtra("CUSTOM_FIELD3");
            String CUSTOM_FIELD4 = intent.getStringExtra("CUSTOM_FIELD4");
            String CUSTOM_FIELD5 = intent.getStringExtra("CUSTOM_FIELD5");
            String CUSTOM_FIELD6 = intent.getStringExtra("CUSTOM_FIELD6");
            String CUSTOM_FIELD7 = intent.getStringExtra("CUSTOM_FIELD7");
            String CUSTOM_FIELD8 = intent.getStringExtra("CUSTOM_FIELD8");
            String CUSTOM_FIELD9 = intent.getStringExtra("CUSTOM_FIELD9");
            String CUSTOM_FIELD10 = intent.getStringExtra("CUSTOM_FIELD10");
            String CRN_U = intent.getStringExtra("CRN_U");
            String PAY_REQUEST_ID = intent.getStringExtra("PAY_REQUEST_ID");
            String RECEIPT_ID = intent.getStringExtra("RECEIPT_ID");
            intent.getStringExtra("DEVICE_SERIAL_NUMBER");
            String tid = intent.getStringExtra("TID");
            String mid = intent.getStringExtra("MID");
            String merchantToken = intent.getStringExtra("TOKEN");
            String merchantName = intent.getStringExtra("MERCHANT_NAME");
            // Both key-exchange flags default to true when the caller omits them.
            boolean keyExchangeStatus = intent.getBooleanExtra("KEY_EXCHANGE_STATUS", true);
            boolean AEPSKeyExchangeStatus = intent.getBooleanExtra("AEPS_KEY_EXCHANGE_STATUS", true);

            // For AePS types, the IIN extra is only logged here, not stored.
            if (isAePSTransactionType(transactionType)) {
                String iins = intent.getStringExtra("IIN");

                if (iins != null && !iins.isEmpty()) {

                    Gson gson = new Gson();
                    Timber.i("StoredData %s", gson.toJson(iins));
                }
            }
            // Everything below is stored only for a typed transaction; with type -1 this method
            // only themes the screen.
            if (transactionType > -1) {
                // AMOUNT is an int in minor units, widened to double: 12550 becomes 12550.0 here
                // and 125.5 after the later division by 100.
                transactionAmount = intent.getIntExtra("AMOUNT", 0);
                mobileNumber = intent.getStringExtra("MOBILE_NUMBER");

                RaltevikPaymentConstants constants = RaltevikPaymentConstants.getInstance()
                        .setIsDebug(isDebugMode)
                        .setAadhaarIIN(AADHAAR_IIN)
                        .setAadhaarUID(AADHAAR_UID)
                        .setAadhaarVID(AADHAAR_VID)
                        .setIsProduction(isProduction)
                        .setExtApp(true)
                        .setRetryTxn(isRetryTxn)
                        .setPrintReceipt(isPrintReceipt)
                        .setRePrintReceipt(isRePrintReceipt)
                        .setAutoPrint(isAutoPrint)
                        .setSuccessDismissTimeout(successDismissTimeOut)
                        .setTransactionType(transactionType)
                        .setAPP_VERSION(app_version)
                        .setAuthData(AUTH_DATA)
                        .setOldPassword(oldPassword);

                // Terminal credentials take precedence: with TID, MID and TOKEN all present,
                // LOGIN_ID and LOGIN_PASSWORD are ignored, and the login pair is stored only when
                // both parts are non-empty.
                if (tid != null && mid != null && merchantToken != null) {
                    constants
                            .setTid(tid)
                            .setMid(mid)
                            .setMerchantName(merchantName)
                            .setMerchantToken(merchantToken)
                            .setTerminalKeyExchangeStatus(keyExchangeStatus)
                            .setTerminalAepsKeyExchangeStatus(AEPSKeyExchangeStatus)
                            .setAPP_VERSION(app_version);
                } else if (loginID != null && !loginID.isEmpty() && loginPassword != null && !loginPassword.isEmpty()) {
                    constants
                            .setLoginId(loginID)
                            .setLoginPassword(loginPassword);
                }
                dumpIntent(intent);

                // Custom fields, CRN, request id and receipt id are stored whichever credential
                // branch ran, and absent extras are passed on as null.
                constants
                        .setCustomField1(CUSTOM_FIELD1)
                        .setCustomField2(CUSTOM_FIELD2)
                        .setCustomField3(CUSTOM_FIELD3)
                        .setCustomField4(CUSTOM_FIELD4)
                        .setCustomField5(CUSTOM_FIELD5)
                        .setCustomField6(CUSTOM_FIELD6)
                        .setCustomField7(CUSTOM_FIELD7)
                        .setCustomField8(CUSTOM_FIELD8)
                        .setCustomField9(CUSTOM_FIELD9)
                        .setCustomField10(CUSTOM_FIELD10)
                        .setCRN_U(CRN_U)
                        .setPayRequestId(PAY_REQUEST_ID)
                        .setReceiptId(RECEIPT_ID)
                        .setAPP_VERSION(app_version);

            }
        }
        // Returns the activity's own launch Intent, not a copy.
        return intent;
    }

    /**
     * Reports through locationCallback whether a location was stored in RaltevikPaymentConstants,
     * asking for coarse and fine permission first when either is missing.
     */
    protected void checkLocation(LocationCallback  locationCallback) {

        // Clears any earlier fix first, so a failed lookup leaves no stale location for later
        // requests such as the UPI QR call.
        RaltevikPaymentConstants.getInstance().setLocation(null);
        // Both permissions must be granted; holding only coarse location still triggers the
        // request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogUtils.printLog("", " Exist");
            fetchLocation(locationCallback);
        } else {
            LogUtils.printLog(LOCATION_PERMISSION_TAG, " Request");

            String[] ACCESS_LOCATION_PERMISSION = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

            // PermissionUtils gets the answer because onRequestPermissionsResult and onResume
            // forward to it.
            PermissionUtils.INSTANCE.requestPermission(this, ACCESS_LOCATION_PERMISSION, granted -> {
                if (granted) {
                    LogUtils.printLog(LOCATION_PERMISSION_TAG, " Granted");
                    fetchLocation(locationCallback);
                } else {
                    LogUtils.printLog(LOCATION_PERMISSION_TAG, " Denied");
                    locationCallback.onResult(false);
                }
                // The lambda's interface expects a return value, so null is returned.
                return null;
            });

        }
    }

    /**
     * Stores the last known location and reports true, or reports false when none is available,
     * leaving the cleared value in place.
     */
    private void fetchLocation(LocationCallback  locationCallback) {

        locationHelper.getLastLocation(location -> {
            if(location != null) {
                Timber.d("Location: "+location.getLatitude()+" / "+location.getLongitude());
                RaltevikPaymentConstants.getInstance().setLocation(location);
                locationCallback.onResult(true);
            }
            else {
                locationCallback.onResult(false);
            }

            return null;
        });
    }

    /**
     * Routes by type: 20 opens the UPI QR dialog, 22 to 28 run AePS, and any other type starts
     * card detection. With a merchant token, a card or UPI type without an amount (but 10 and 11),
     * and without a token, a negative type, load the amount screen instead.
     */
    public void navigatePaymentScreen() throws JSONException {

        // Reads the type saved by storeIntentData, so that method must run first;
        // transactionAmount also comes from it.
        int transactionType = RaltevikPaymentConstants.getInstance().TRANSACTION_TYPE;

        LogUtils.printLog("navigatePaymentScreen -> ", "TransactionType : " + transactionType);

        // Copied into PaymentManager so that the listeners, headings and cancel paths all read the
        // same type.
        PaymentManager.getInstance().setTransactionType(transactionType);

        String merchantToken = RaltevikPaymentConstants.getInstance().getMerchantToken();

        // With a merchant token, the type is not checked against TerminalParameters' allowed list,
        // unlike the branch without a token.
        if (merchantToken != null && !merchantToken.isEmpty()) {

            LogUtils.printLog("navigatePaymentScreen -> ", "SDK-Module[SARATA]");

            // A card or UPI payment started without an AMOUNT asks for it first; the NCMC balance
            // update (10) and enquiry (11) take none.
            if (transactionAmount <= 0 && !isAePSTransactionType(transactionType) && transactionType != RaltevikPaymentConstants.BALANCE_UPDATE && transactionType != RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC) {
                disableForm();
                loadFragment(new AmountFragment());
            } else if (transactionType == RaltevikPaymentConstants.UPI) {
                disableForm();
                showUpiScanToPayDialog();

            } else if (isAePSTransactionType(PaymentManager.getInstance().getTransactionType())) {

                checkMerchantAuthStatus(authenticated -> {
                    LogUtils.printLog("navigatePaymentScreen -> ", "AuthRequiredStatus : " + authenticated);

                    disableForm();

                    //if true means auth completed or success
                    if (authenticated || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {

                        LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAeps");


                        // Old AePS session values are cleared before this transaction's amount and
                        // bank details are set.
                        TransactionAmountParameters.getInstance().clearAepsSession();
                        // Converts minor units in place: 12550 becomes 125.5, which
                        // startAepsManual then reads through getTrasactionamount.
                        setTransactionamount(transactionAmount / 100);

                        if (transactionType == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
                            LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsAuth");

                            aepsDetectFragment = new AepsDetectFragment(paymentActivity, Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()));
                            loadFragment(aepsDetectFragment);



                        } else {
                            // A valid IIN from the caller means the bank is already known, so the
                            // manual path skips detection and needs only a UID or VID.
                            if (Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarIIN())) {
                                //initiate manual transaction
                                if (Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarUID()) || Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarVID())) {
                                    LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsManualTransaction");
                                    startAepsManual();
                                } else {
                                    LogUtils.printLog("navigatePaymentScreen -> ", "Aeps [UID | VID] failed");
                                    cancelTransaction("AEPS UID or VID not found!");
                                }
                            } else {
                                //initiate aadhar detection
                                LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsTransaction");
                                aepsDetectFragment = new AepsDetectFragment(paymentActivity, Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()));
                                loadFragment(aepsDetectFragment);



                            }
                        }
                    } else {
                        LogUtils.printLog("navigatePaymentScreen -> ", "Merchant Authentication required");
                        // Reports the missing authentication to ShareUtils and returns result 99
                        // with an error extra.
                        Intent intent = new Intent();
                        ShareUtils.sendTransactionStatus(paymentActivity, "Merchant Authentication required");
                        Toast.makeText(paymentActivity, "Merchant Authentication required", Toast.LENGTH_SHORT).show();

                        intent.putExtra("error", "Merchant Authentication required");
                        setResult(99, intent);
                        finish();
                    }
                });

            } else {
                // Any other type, including card types with an amount and the NCMC balance types,
                // goes to card detection without fallback.
                LogUtils.printLog("navigatePaymentScreen -> ", "InitStartCardDetection | fallback -> false");

                startCardDetection(false);
            }

        } else {

            // Without a token, a type of -1 means the amount must be entered first.
            if (transactionType > -1) {

                LogUtils.printLog("navigatePaymentScreen -> ", "SDK-Module");

                // The type must be enabled in TerminalParameters; otherwise result 99 carries the
                // error and the key-exchange flags back to the caller.
                if (TerminalParameters.getInstance().checkIfTransactionisAllowed(transactionType)) {

                    LogUtils.printLog("navigatePaymentScreen -> ", "TransactionTypeEnabled");

                    // This branch has no amount check, so UPI opens the QR dialog even when
                    // transactionAmount is zero.
                    if (transactionType == RaltevikPaymentConstants.UPI) {
                        disableForm();
                        showUpiScanToPayDialog();
                    } else if (isAePSTransactionType(transactionType)) {

                        checkMerchantAuthStatus(authenticated -> {
                            LogUtils.printLog("navigatePaymentScreen -> ", "AuthRequiredStatus : " + authenticated);

                            disableForm();

                            if (authenticated || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
                                //if true means auth completed or success

                                LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAeps");

                                TransactionAmountParameters.getInstance().clearAepsSession();

                                setTransactionamount(transactionAmount / 100);

                                if (transactionType == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
                                    LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsAuth");
                                    aepsDetectFragment = new AepsDetectFragment(paymentActivity, Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType())
                                    );
                                    loadFragment(aepsDetectFragment);
                                } else {

                                    if (Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarIIN())) {


                                        //initiate manual transaction

                                        if (Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarUID()) || Utils.isValid(RaltevikPaymentConstants.getInstance().getAadhaarVID())) {
                                            LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsManualTransaction");
                                            startAepsManual();
                                        } else {
                                            LogUtils.printLog("navigatePaymentScreen -> ", "Aeps [UID | VID] failed");
                                            cancelTransaction("AEPS UID or VID not found!");
                                        }

                                    } else {

                                        //initiate aadhar detection
                                        LogUtils.printLog("navigatePaymentScreen -> ", "InitiatingAepsTransaction");

                                        aepsDetectFragment = new AepsDetectFragment(paymentActivity,
                                                Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType())
                                        );
                                        loadFragment(aepsDetectFragment);
                                    }
                                }
                            } else {
                                LogUtils.printLog("navigatePaymentScreen -> ", "Merchant Authentication required");
                                // Here result 99 is returned with an empty Intent.
                                Intent intent = new Intent();

                                Toast.makeText(paymentActivity, "Merchant Authentication required", Toast.LENGTH_SHORT).show();

                                setResult(99, intent);
                                finish();
                            }
                        });

                    } else {
                        LogUtils.printLog("navigatePaymentScreen -> ", "InitStartCardDetection | fallback -> false");

                        startCardDetection(false);
                    }
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("error", "transaction not permitted");

                    intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());

                    intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
                    setResult(99, intent);
                    finish();
                }
            } else {

                LogUtils.printLog("navigatePaymentScreen -> ", "Load Amount Fragment");

                disableForm();
                loadFragment(new AmountFragment());
            }
        }
    }

    /**
     * Runs an AePS transaction for the IIN and the UID or VID given by the caller. It resolves the
     * bank, fills TransactionAmountParameters, starts the scanner and shows AepsDetectFragment.
     */
    private void startAepsManual() {

        String mIIN = RaltevikPaymentConstants.getInstance().getAadhaarIIN();
        String mUID = RaltevikPaymentConstants.getInstance().getAadhaarUID();
        String mVID = RaltevikPaymentConstants.getInstance().getAadhaarVID();

        // The IIN must match one of the sets held by TerminalParameters; an unknown IIN ends the
        // activity with a cancelled result.
        ApiResponse.IINFile bank = Utils.getBank(TerminalParameters.getInstance().getIINSets(), mIIN);

        if (bank == null) {
            //cancel transaction

            LogUtils.printLog("AEPSManualIIN", "Invalid IIN | Transaction cancelled");
            cancelTransaction("Invalid Bank IIN");

        } else {

            // Expects transactionAmount to have been divided by 100 already in
            // navigatePaymentScreen.
            TransactionAmountParameters.getInstance().setTransactionGlobalAmount(getTrasactionamount());

            //transaction with given IIN
            TransactionAmountParameters.getInstance().setBankName(bank.BankName);
            TransactionAmountParameters.getInstance().setBankIIN(bank.IIN);
            TransactionAmountParameters.getInstance().setBankLogo(bank.logo);
            TransactionAmountParameters.getInstance().setBeneficiaryAadhaarIdType(AepsDetectFragment.typeUID);
            // A valid UID is preferred; the VID is used only when the UID is not valid.
            TransactionAmountParameters.getInstance().setBeneficiaryAadhaarNumber(Utils.isValid(mUID) ? mUID : mVID);
            TransactionAmountParameters.getInstance().setBeneficiaryName("");
            TransactionAmountParameters.getInstance().setBeneficiaryIIN(bank.IIN);
            TransactionAmountParameters.getInstance().setBeneficiaryBankName(bank.BankName);
            TransactionAmountParameters.getInstance().setAadhaarIdType(Utils.isValid(mUID) ? AepsDetectFragment.typeUID : AepsDetectFragment.typeVID);
            TransactionAmountParameters.getInstance().setAadhaarNumber(Utils.isValid(mUID) ? mUID : mVID);
            TransactionAmountParameters.getInstance().setCardHolderName("");
            TransactionAmountParameters.getInstance().setMobileNumber("");

            LogUtils.printLog("AEPSManualIIN", "Initiating_Scanner_for_ManualAEPS");
            // The scanner is launched before the fragment is loaded; its result returns later
            // through scannerResultLauncher, by which time aepsDetectFragment below is assigned.
            startFingerPrintScanner();

            LogUtils.printLog("AEPSManualIIN", "Loading_Fragment_for_ManualAEPS");

            aepsDetectFragment = new AepsDetectFragment(this, Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()));
            loadFragment(aepsDetectFragment);

        }
    }

    /**
     * Replaces whatever is in payment_frame_container and adds the change to the back stack.
     */
    public void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.payment_frame_container, fragment);
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets this run from callbacks that arrive after state is saved,
        // where commit would throw IllegalStateException; such a change can be lost if the
        // activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Logs in with the given credentials. On success, navigatePaymentScreen runs on the UI thread;
     * on failure, the activity finishes with LOGIN_FAILED, the error and both key-exchange flags.
     */
    public void newTerminalLogin(String loginID, String loginPassword) {

        CommonPaymentManager.NewLoginListener loginListener = new CommonPaymentManager.NewLoginListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    showSnakBar("Login Successful");
                    LogUtils.printLog("LoginStatus -> ", "success");

                    try {
                        navigatePaymentScreen();

                    } catch (JSONException e) {
                        LogUtils.printLog("LoginStatus -> ", "failed : " + e.getMessage());
                        exitActivity(e.getMessage());
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                runOnUiThread(() -> {
                    ShareUtils.sendTransactionStatus(paymentActivity, message);
                    Intent intent = new Intent();
                    intent.putExtra("error", message);

                    intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());
                    intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
                    setResult(RaltevikPaymentConstants.LOGIN_FAILED, intent);
                    finish();
                });
            }
        };

        PaymentManager.getInstance().newLogin(loginID, loginPassword, loginListener);
    }

    /**
     * Handles three request codes: 0 for a screen started by goActivity, 1200 for the Bluetooth
     * screen and 200 for storage access. Each result is passed to locationHelper first.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        locationHelper.onActivityResult(requestCode, resultCode);

        // A successful login opens HomeActivity through goActivity with no request code, which
        // also finishes this activity.
        if (requestCode == 0 && resultCode == RaltevikPaymentConstants.LOGIN_SUCCESS) {
            showSnakBar("Login Successful");
            goActivity(HomeActivity.class, null);
        }

        if (requestCode == 1200) {
            Timber.i("Bluetooth Activity Result ----->>>>>>>>>");
            // The Bluetooth screen must answer with 1200 to continue into card detection; any
            // other result exits with "Cancelled" and code 3.
            if (resultCode == 1200) {
                startCardDetection(false);
            } else
                exitActivity("Cancelled");
        }

        // On Android 11 and later, storage access is checked with isExternalStorageManager; on
        // earlier versions request 200 does nothing here. configCallback must already be set by
        // checkSync.
        if (requestCode == 200)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    sync();
                } else {
                    configCallback.onPermissionDenied();
                }
            }
    }

    /**
     * Builds an explicit Intent for the class and passes it to the three-argument form.
     */
    public void goActivity(Class<?> activityOpen, Integer resultRequest) {
        Intent intent = new Intent(this, activityOpen);

        goActivity(activityOpen, resultRequest, intent);
    }

    /**
     * Any non-null resultRequest starts the target for a result with request code 0, whatever its
     * value. With null, the target takes over this activity's result through
     * FLAG_ACTIVITY_FORWARD_RESULT, and this activity finishes.
     */
    public void goActivity(Class<?> activityOpen, Integer resultRequest, Intent intent) {


        intent.setClass(this, activityOpen);

        if (resultRequest != null) {
            // setFlags replaces any flags already set on a caller's Intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            startActivity(intent);
            finish();
        }

    }

    /**
     * Passes the transaction to PaymentManager's void operation.
     */
    public void returnTransaction(TransactionModel transactionModel) {
        PaymentManager.getInstance().doVoid(transactionModel);
    }

    /**
     * Calls the two-argument form with an amount of 0 and logs any exception instead of passing it
     * on.
     */
    public void startCardDetection(boolean isFallback) {

        try {
            startCardDetection(isFallback,0L);
        } catch (Exception e) {
            Timber.tag("Error: ").e(e, "An error occurred");
            Timber.i(e.toString());
        }
    }
    public void startCardDetection(boolean isFallback,long amount) {
        Timber.i("startCardDetection2");

    }

    /**
     * Hides the close button and the splash before a payment screen takes over. The work is posted
     * with runOnUiThread, so callbacks on other threads may call this.
     */
    public void disableForm() {
        LogUtils.printLog("DisableForm : ", "disableForm");

        runOnUiThread(() -> {
            if (closeTransaction.getVisibility() == View.VISIBLE) {
                closeTransaction.setVisibility(View.GONE);
                LogUtils.printLog("DisableForm : ", "Hide_close_view");
            }
            if (splashScreen.getVisibility() == View.VISIBLE) {
                splashScreen.setVisibility(View.GONE);
                LogUtils.printLog("DisableForm : ", "Hide_splash_view");
            }
        });
    }

    /**
     * Ends a typed transaction with VOID_CANCELLED for VOID, or TRANSACTION_CANCELLED otherwise,
     * with the error and key-exchange flags. With type -1, the activity stays open on HomeFragment
     * with the close button shown.
     */
    public void cancelTransaction(String error) {

        int transactionType = PaymentManager.getInstance().getTransactionType();

        // This exact text, in any letter case, also reports a session timeout through ShareUtils
        // first.
        if (error.equalsIgnoreCase("Key Exchange Required")) {
            ShareUtils.sessionTimeOut(paymentActivity);
        }

        if (transactionType > -1) {
            Intent intent_sdk = new Intent();
            intent_sdk.putExtra("error", error);

            intent_sdk.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());

            intent_sdk.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
            if (transactionType == RaltevikPaymentConstants.VOID) {
                setResult(RaltevikPaymentConstants.VOID_CANCELLED, intent_sdk);
            } else {
                setResult(RaltevikPaymentConstants.TRANSACTION_CANCELLED, intent_sdk);
            }
            finish();
        } else {
            closeTransaction.setVisibility(View.VISIBLE);

            loadFragment(new HomeFragment());
        }
    }

    /**
     * Finishes with the success result now, or after timeOut milliseconds; when isDelayed is
     * false, timeOut is ignored.
     */
    public void completeTransaction(long timeOut, boolean isDelayed) {

        if (isDelayed) {
            // The delayed transactionSuccess runs on the Timer's own thread, not the UI thread.
            Timer timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    transactionSuccess();
                    // the one run is done, so the Timer's thread ends
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, timeOut);

        } else {
            transactionSuccess();
        }
    }

    /**
     * Copies each stored result entry as a string extra, adds both key-exchange flags, then
     * returns TRANSACTION_COMPLETED; with no stored data the Intent has no extras.
     */
    public void transactionSuccess(){
        Intent intent = new Intent();
        if (transactionSuccessResultData != null) {
            Set<String> keys = transactionSuccessResultData.keySet();
            for (String key : keys) {
                intent.putExtra(key, transactionSuccessResultData.get(key));
            }
            intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());
            intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
        }
        // Cleared so that a second call returns no stale result data.
        transactionSuccessResultData = null;

        setResult(RaltevikPaymentConstants.TRANSACTION_COMPLETED, intent);
        finish();
    }

    /**
     * Assigns a fresh CRN before detecting again: nextInt(20000) gives 0 to 19999, so the number
     * runs from 10000 to 29999, from AA10000 up to AA29999.
     */
    public void retryTransaction(boolean isFallback) {

        Random random = new Random(System.currentTimeMillis());
        int crn_n = 10000 + random.nextInt(20000);

        String CRN_NUMBER = "AA" + crn_n;

        RaltevikPaymentConstants.getInstance().setCRN_U(CRN_NUMBER);

        startCardDetection(isFallback);
    }

    /**
     * On yes, closes any UPI dialog and its count-down, then finishes. Only an external-app
     * session sets the cancelled result with the key-exchange flags; otherwise finish returns
     * whatever result is already set.
     */
    public void confirmTransactionDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Cancel Transaction")
                .setMessage("Are you sure you don't want to continue the transaction?")
                .setIcon(android.R.drawable.ic_dialog_alert)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (upiDialog != null) {
                            if (upiDialog.isShowing()) {
                                // Dismissing runs the dialog's dismiss listener, which cancels the
                                // timer and disconnects the socket.
                                upiDialog.dismiss();

                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    // Calling onFinish directly runs the timeout path once, which
                                    // hides the QR code and starts the status poll on another
                                    // thread.
                                    countDownTimer.onFinish();
                                }

                            }
                        }

                        if (RaltevikPaymentConstants.getInstance().EXT_APP) {
                            Intent intent = new Intent();

                            intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());

                            intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
                            intent.putExtra("error", "Transaction Cancelled");
                            setResult(RaltevikPaymentConstants.TRANSACTION_CANCELLED, intent);
                        }
                        finish();

                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .show();

    }

    /**
     * On yes, ends the UPI count-down early instead of closing the screen: onFinish starts the
     * status poll, and the dialog closes once the poll reaches upiSuccessCallback or
     * upiErrorCallback. Nothing happens if the QR dialog is not showing or the timer has not been
     * created.
     */
    public void CancelUPITransactionDialog(ProgressBar progressBar, ConstraintLayout upiQrCodeScan) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Cancel Transaction")
                .setMessage("Are you sure you don't want to continue the transaction?")
                .setIcon(android.R.drawable.ic_dialog_alert)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (upiDialog != null) {
                            if (upiDialog.isShowing()) {

                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer.onFinish();


                                }
                            }
                        }

                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .show();

    }

    /**
     * Reports a session timeout, then exits with "Key Exchange Required" and result code 3.
     */
    public void confirmKeyExchangeLogout() {
        ShareUtils.sessionTimeOut(paymentActivity);
        exitActivity("Key Exchange Required");
    }

    /**
     * Shown on the content view for Snackbar.LENGTH_LONG.
     */
    public void showSnakBar(String message) {

        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Stores the amount as given; the caller decides the unit, and navigatePaymentScreen passes
     * the value already divided by 100.
     */
    public void setTransactionamount(double amount) {
        LogUtils.printLog("setTransactionAmount : ", String.valueOf(amount));
        transactionAmount = amount;
    }

    public double getTrasactionamount() {
        LogUtils.printLog("getTrasactionamount : ", String.valueOf(transactionAmount));
        return transactionAmount;
    }

    /**
     * Opens a full-screen dialog that requests a UPI QR code once it is shown, and lets the user
     * cancel, or retry after an error.
     */
    public void showUpiScanToPayDialog() {

        LogUtils.printLog("UPI -> ", "showUpiScanToPayDialog- INIT");

        // A new map for each dialog, so data from an earlier UPI attempt is not returned.
        transactionSuccessResultData = new HashMap<>();

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.raltevik_layout_upi, null);
        upiDialog = new Dialog(this, R.style.RaltevikTheme);

        // Consumes the back key, so the dialog closes only through its own buttons or the payment
        // outcome.
        upiDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        upiDialog.setContentView(view);
        ProgressBar progressBarUpi = view.findViewById(R.id.progressBarUpi);
        LinearLayout upiErrorState = view.findViewById(R.id.upiErrorState);
        TextView errorStateText = view.findViewById(R.id.errorStateText);
        Button errorStateRefresh = view.findViewById(R.id.errorStateRefresh);
        TextView errorStateClose = view.findViewById(R.id.errorStateClose);

        ConstraintLayout upiQrCodeScan = view.findViewById(R.id.upiQrCodeScan);
        TextView upi_purchase_amt = view.findViewById(R.id.upi_purchase_amt);
        ImageView upiQrCode = view.findViewById(R.id.upiQrCode);
        Button button = view.findViewById(R.id.button_upi_close);
        TextView upiCountDownTimer = view.findViewById(R.id.upiCountDownTimer);

        try {
            LogUtils.printLog("UPI -> ", "TransactionAmount : " + transactionAmount / 100);
            // Shows the amount in currency units after the rupee-symbol string: 12550 becomes
            // 125.5.
            upi_purchase_amt.setText(String.format("%s%s", getString(R.string.indian_rupee_symbol), transactionAmount / 100));
        } catch (Exception e) {
            LogUtils.printLog("UPI -> ", e.getMessage());
        }

        // Each show, and each refresh, fetches the location first and only then calls callUpiApi,
        // so the request can carry latitude and longitude.
        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                //location
                RaltevikPaymentConstants.getInstance().getLocation(new RaltevikPaymentConstants.LocationInterface() {
                    @Override
                    public void onLocation(Location location) {
                        callUpiApi(upiQrCode, upiQrCodeScan, progressBarUpi, upiCountDownTimer, errorStateText, upiErrorState);

                    }
                });
            }
        };

        // The close button only ends the count-down early; see CancelUPITransactionDialog.
        button.setOnClickListener(v -> CancelUPITransactionDialog(progressBarUpi, upiQrCodeScan));

        // From the error state, closing cancels the whole transaction after confirmation.
        errorStateClose.setOnClickListener(v -> confirmTransactionDialog());

        errorStateRefresh.setOnClickListener(v -> {
            progressBarUpi.setVisibility(View.VISIBLE);
            upiErrorState.setVisibility(View.GONE);
            upiQrCodeScan.setVisibility(View.GONE);
            // Reruns the show logic by hand; that logic does not use the dialog argument.
            onShowListener.onShow(null);
        });

        upiDialog.setOnShowListener(onShowListener);

        upiDialog.setOnDismissListener(dialog -> {
            //when dialog dismiss
            LogUtils.printLog("UPI -> ", "Dialog dismiss");
            // Any dismiss of the dialog closes the socket and stops the count-down, whether by
            // cancel, error or success, so later status events and timeout polls do not follow.
            if (countDownTimer != null) countDownTimer.cancel();
            if (upiSocket != null) {
                LogUtils.printLog("UPI -> ", "Disconnected!");
                upiSocket.disconnect();
            }
        });

        upiDialog.show();
        LogUtils.printLog("UPI -> ", "Dialog show");

    }

    /**
     * Requests a dynamic QR code for the current amount. On success it downloads and shows the
     * code, then sets up the socket and count-down; on any failure it shows the error state with a
     * message.
     */
    private void callUpiApi(ImageView upiQrCode, ConstraintLayout upiQrCodeScan, ProgressBar progressBarUpi, TextView upiCountDownTimer, TextView errorStateText, LinearLayout upiErrorState) {
        UpiRequest req = new UpiRequest();
        req.tid = TerminalParameters.getInstance().getTid();
        // The request amount is in currency units: a transactionAmount of 12550 is sent as
        // "125.5".
        req.amount = String.valueOf(transactionAmount / 100);
        req.transaction_group = "upi";
        req.payment_method = "upi";
        req.transaction_type = "sales";
        req.network = "upi";
        req.app_version = "4.0.20";

        // Latitude and longitude are sent only when a location was stored; otherwise they are left
        // unset.
        if (RaltevikPaymentConstants.getInstance().getLocation() != null) {
            req.latitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLatitude());
            req.longitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLongitude());
        } else {
            LogUtils.printLog("UPI -> ", "Location not available!");
        }


        // PaymentManager adds the caller's custom fields before the request is sent.
        UpiRequest upiFinalRequest = PaymentManager.getInstance().setCustomFieldsUpiTransaction(req);


        ApiClient.getInstance().getUpiQrCode(upiFinalRequest, new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        String imgUrl = apiResponse.qr_code_url;
                        // Amount and group are recorded now, so they appear in the result whether
                        // the outcome comes from the socket or from the poll.
                        transactionSuccessResultData.put("amount", String.valueOf(transactionAmount / 100));
                        transactionSuccessResultData.put("transaction_group", upiFinalRequest.transaction_group);
                        upiAmount = transactionAmount / 100;

                        // The image is fetched on a new thread because Android does not allow
                        // network access on the main thread.
                        new Thread(() -> {
                            try {
                                URL url = new URL(imgUrl);
                                Bitmap bmp;
                                try (InputStream qrStream = url.openConnection().getInputStream()) {
                                    bmp = BitmapFactory.decodeStream(qrStream);
                                }
                                runOnUiThread(() -> {
                                    runOnUi(() -> {
                                        upiQrCode.setImageBitmap(bmp);
                                        upiQrCodeScan.setVisibility(View.VISIBLE);
                                        progressBarUpi.setVisibility(View.GONE);
                                    });

                                    // Three minutes (3 * 60 * 1000 = 180000 ms) with a tick each
                                    // second; the timer starts only when the socket connects.
                                    countDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) {
                                        @Override
                                        public void onTick(long timeLeft) {
                                            {
                                                Timber.i("Timer Tick!");
                                                // Shows mm:ss: with 125000 ms left, that is 2
                                                // minutes and 125 - 120 = 5 seconds, so 02:05.
                                                runOnUi(() -> upiCountDownTimer.setText(String.format("%02d:%02d",
                                                        TimeUnit.MILLISECONDS.toMinutes(timeLeft),
                                                        TimeUnit.MILLISECONDS.toSeconds(timeLeft) -
                                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft))
                                                )));
                                            }
                                        }

                                        @Override
                                        public void onFinish() {
                                            try {
                                                LogUtils.printLog("UPI -> ", "UPI TIME OUT");
                                                runOnUi(() -> {
                                                    upiQrCodeScan.setVisibility(View.GONE);
                                                    progressBarUpi.setVisibility(View.VISIBLE);
                                                });
                                                // After the timeout, the status endpoint is polled
                                                // with two retries, so at most three requests are
                                                // made.
                                                checkUpiTransactionStatus(apiResponse.transaction_id, 2);
                                            } catch (Exception ex) {
                                                Timber.tag("UPI -> ").e(ex, "An error occurred");
                                            }
                                        }
                                    };

                                    // The socket is set up only after the QR code is on screen,
                                    // and its connect handler starts this timer.
                                    initSocketConnection(apiResponse.transaction_id, countDownTimer);
                                });
                            } catch (Exception e) {
                                Timber.tag("UPI -> ").e(e, "An error occurred");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarUpi.setVisibility(View.GONE);
                                        errorStateText.setText(R.string.dynamic_qr_failed);
                                        upiErrorState.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                        }).start();
                    } else {
                        // A 200 reply without a body is shown as the same QR failure.
                        progressBarUpi.setVisibility(View.GONE);
                        errorStateText.setText(R.string.dynamic_qr_failed);
                        upiErrorState.setVisibility(View.VISIBLE);
                    }

                } else {
                    progressBarUpi.setVisibility(View.GONE);
                    errorStateText.setText(R.string.dynamic_qr_failed);
                    upiErrorState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                progressBarUpi.setVisibility(View.GONE);
                // No connectivity gets its own message; any other failure shows the generic one.
                if (!Utils.isNetworkConnected(CommonPaymentActivity.this)) {
                    LogUtils.printLog("UPI -> ", "No Internet Connectivity");
                    errorStateText.setText(R.string.no_internet_connection);
                } else {
                    errorStateText.setText(R.string.something_went_wrong);

                }

                upiErrorState.setVisibility(View.VISIBLE);
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Connects a Socket.IO client for one UPI transaction: the login token goes as auth, the
     * transaction id as a query, over websocket only. Connecting starts the count-down, and an
     * event named after the transaction id delivers the outcome.
     */
    public void initSocketConnection(String transactionId, CountDownTimer countDownTimer) {

        Map<String, String> authMap = new HashMap<>();
        authMap.put("token", TerminalParameters.getInstance().getLoginToken());

        IO.Options opts = IO.Options.builder()
                .setAuth(authMap)
                .setQuery("transaction_id=" + transactionId)
                .setTransports(new String[]{"websocket"})
                .build();

        upiSocket = IO.socket(URI.create(RaltevikPaymentConstants.getInstance().getSocketUrl()), opts);

        // once registers a handler that runs at most one time, so a reconnect does not restart the
        // count-down.
        upiSocket.once(Socket.EVENT_CONNECT, args -> {
            Timber.tag("Socket.EVENT_CONNECT").d("Connected");
            RaltevikPaymentConstants.getInstance().setStartTime(Utils.getCurrentTime());
            countDownTimer.start();
        });
        upiSocket.once(Socket.EVENT_DISCONNECT, args -> {
            Timber.tag("Socket.EVENT_DISCONNECT").d("Disconnected");

        });
        upiSocket.once(Socket.EVENT_CONNECT_ERROR, args -> {
            Timber.tag("Socket.CONNECT_ERROR").d("Error connecting : ");
            for (Object o : args) {
                Timber.tag("Socket.CONNECT_ERROR").d(o.toString());
            }
        });

        // The status payload must be a JSONObject; other argument types are ignored, and because
        // of once, a later status event is not handled.
        upiSocket.once(transactionId, args -> {
            Timber.tag("Socket.EVENT_STATUS").d("status");
            if (args.length > 0) {
                if (args[0] instanceof JSONObject) {
                    JSONObject data = (JSONObject) args[0];
                    this.transaction_id = transactionId;
                    RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                    try {
                        // Any status other than success, or a missing status field (which throws
                        // JSONException), ends the UPI flow through upiErrorCallback.
                        if (data.getString("status").equals(UPI_STATUS_SUCCESS)) {
                            upiSuccessCallback(transaction_id);
                        } else {
                            LogUtils.printLog("UPI -> ", "Transaction Failed");
                            upiErrorCallback("Transaction Failed");
                        }
                    } catch (JSONException e) {
                        LogUtils.printLog("UPI -> ", "Error : " + e.getMessage());
                        upiErrorCallback(e.getMessage());
                    }
                }
            }
        });

        upiSocket.connect();
    }

    /**
     * Closes the UPI dialog, which stops the timer and the socket, then finishes. An external-app
     * session gets result 99 with the error and key-exchange flags; otherwise a snackbar shows the
     * message.
     */
    public void upiErrorCallback(String message) {
        if (upiDialog != null) {
            if (upiDialog.isShowing()) {
                upiDialog.dismiss();
            }
        }

        if (RaltevikPaymentConstants.getInstance().EXT_APP) {
            Intent intent = new Intent();
            intent.putExtra("error", message);
            intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());

            intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
            setResult(99, intent);
            finish();
        } else {
            showSnakBar(message);
            finish();

        }

    }

    /**
     * Fetches the charge slip, adds its RRN and invoice number when present plus the transaction
     * id, and shows the success screen through CardDetectFragment in UPI mode. When no slip comes
     * back, the screen still shows, without those two fields.
     */
    public void upiSuccessCallback(String transactionId) {

        LogUtils.printLog("UPI -> ", "CallbackSuccess : " + transactionId);


        fetchUPIChargeSlip(transactionId, chargeSlipResponse -> {

            if (chargeSlipResponse != null) {
                runOnUiThread(() -> {
                    if (upiDialog != null) {
                        if (upiDialog.isShowing()) {
                            upiDialog.dismiss();
                        }
                    }


                    if (chargeSlipResponse.getRrn() != null)
                        transactionSuccessResultData.put("rrn", chargeSlipResponse.getRrn());
                    if (chargeSlipResponse.getInvoice_number() != null)
                        transactionSuccessResultData.put("invoiceNo", chargeSlipResponse.getInvoice_number());
                    // Reads the transaction_id field, not the parameter; both callers set the
                    // field to the same id before calling.
                    transactionSuccessResultData.put("transaction_id", transaction_id);

                    String transactionType = Utils.getTransactionTypeForSubHeading(PaymentManager.getInstance().getTransactionType());

                    cardDetectionFragment = new CardDetectFragment(
                            transactionType,
                            upiAmount,
                            "",
                            logo,
                            paymentActivity,
                            "upi"
                    );
                    // The result map goes to the fragment, and transactionSuccess later returns
                    // the same map to the caller.
                    cardDetectionFragment.setResult(transactionSuccessResultData, "success");
                    loadFragment(cardDetectionFragment);
                });
            } else {
                // This branch runs on the fetch callback's thread, without runOnUiThread.
                upiDialog.dismiss();
                transactionSuccessResultData.put("transaction_id", transaction_id);

                String transactionType = Utils.getTransactionTypeForSubHeading(PaymentManager.getInstance().getTransactionType());

                cardDetectionFragment = new CardDetectFragment(
                        transactionType,
                        upiAmount,
                        "",
                        logo,
                        paymentActivity,
                        "upi"
                );
                cardDetectionFragment.setResult(transactionSuccessResultData, "success");
                loadFragment(cardDetectionFragment);
            }


        });
    }

    /**
     * The callback may receive null, which upiSuccessCallback treats as no slip.
     */
    private void fetchUPIChargeSlip(String transactionId, FetchUPIInterface fetchUPIInterface) {
        PaymentManager.getInstance().fetchUpiResponseData(transactionId, fetchUPIInterface);
    }

    /**
     * Polls the UPI status endpoint on a background thread, retrying retryStatus more times before
     * giving up: with 2, requests are made at 2, 1 and 0, and then upiErrorCallback shows the last
     * message.
     */
    public void checkUpiTransactionStatus(String transaction_id, int retryStatus) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                // One-element arrays let the inner lambda write results, because captured locals
                // must be effectively final.
                int[] transactionStatusFlag = {0};
                String[] msg = {"Something went wrong"};
                int statusSuccess = 1;

                ApiRequest req = new ApiRequest();
                req.tid = TerminalParameters.getInstance().getTid();

                Call<UpiStatusResponse> call = ApiClient.getInstance().getUpiTransactionStatus(transaction_id, req);
                // wait here until the status request has finished
                CountDownLatch latch = new CountDownLatch(1);

                new Thread(() -> {
                    try {
                        // execute blocks until the reply arrives, which is why the poll runs off
                        // the UI thread.
                        Response<UpiStatusResponse> response = call.execute();

                        if (response.code() == 200) {

                            if (response.body() != null) {
                                //body field is not empty
                                UpiStatusResponse body = response.body();

                                // Only the status "S" counts as success; any other status that
                                // comes with error text keeps that text as the message.
                                if (body.status != null && body.status.equals("S")) {
                                    transactionSuccessResultData.put("status", UPI_STATUS_SUCCESS);
                                    transactionStatusFlag[0] = statusSuccess;
                                } else if (body.error != null) {

                                    msg[0] = body.error;
                                    transactionSuccessResultData.put("status", UPI_STATUS_FAILED);
                                }
                            } else {
                                transactionSuccessResultData.put("status", UPI_STATUS_FAILED);
                            }
                        } else if (response.code() == 422) {
                            if (response.errorBody() != null) {

                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                if (jsonObject.has("error")) {
                                    LogUtils.printLog("UPI -> ", jsonObject.getString("error"));

                                    msg[0] = jsonObject.getString("error");
                                }
                                transactionSuccessResultData.put("status", UPI_STATUS_FAILED);
                            }

                        } else {
                            transactionSuccessResultData.put("status", UPI_STATUS_FAILED);
                        }

                    } catch (Exception e) {

                        // After an exception, the status becomes the connectivity message when
                        // offline, or "false" otherwise.
                        if (!Utils.isNetworkConnected(CommonPaymentActivity.this)) {

                            msg[0] = "No Internet Connectivity";
                            transactionSuccessResultData.put("status", msg[0]);
                        } else {
                            msg[0] = e.getMessage();
                            transactionSuccessResultData.put("status", "false");
                        }
                    }
                    // Reached on every path, since the catch handles all exceptions, so the await
                    // below returns.
                    latch.countDown();
                }).start();

                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    LogUtils.printLog("UPI -> ", "Error : " + ex.getMessage());
                    Thread.currentThread().interrupt();
                }

                // On success, records the id and end time, then calls upiSuccessCallback; each
                // retry starts a new thread at once, without a pause.
                if (transactionStatusFlag[0] == statusSuccess) {
                    transactionSuccessResultData.put("transaction_id", transaction_id);
                    CommonPaymentActivity.this.transaction_id = transaction_id;
                    RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                    upiSuccessCallback(CommonPaymentActivity.this.transaction_id);
                } else {
                    if (retryStatus > 0) {
                        checkUpiTransactionStatus(transaction_id, retryStatus - 1);

                    } else {
                        upiErrorCallback(msg[0]);
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Does not call super, so the system back key does nothing; the toolbar arrow and the close
     * button are the ways out.
     */
    @Override
    public void onBackPressed() {
        LogUtils.printLog("BACK_PRESSED", "TRUE");
    }

    /**
     * Receives true only after a location has been stored in RaltevikPaymentConstants.
     */
    public interface LocationCallback {
        void onResult(boolean status);
    }

    /**
     * Receives the UPI charge slip, which may be null.
     */
    public interface FetchUPIInterface {
        void UpiResponse(ChargeSlipResponse body);
    }

    /**
     * Stores the callback, then syncs config at once if storage can be read, or first asks for the
     * permission with request code 200.
     */
    protected void checkSync(ConfigManager.Callback callback) {
        this.configCallback = callback;

        if (hasStoragePermission())
            sync();
        else
            requestStoragePermission();
    }

    /**
     * From API 33 on, the storage check is skipped and treated as granted; below that,
     * READ_EXTERNAL_STORAGE must be held.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) return true;
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 33 on, feeds a granted result for code 200 straight into
     * onRequestPermissionsResult, which then runs sync.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
            onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // PermissionUtils and the location helper are told of each resume.
        PermissionUtils.INSTANCE.onResume(this);


        if(locationHelper != null)
           locationHelper.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission result is forwarded first, so location requests made through
        // PermissionUtils get their answer.
        PermissionUtils.INSTANCE.onPermissionResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            // An empty result array, which a cancelled request produces, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) sync();
            else configCallback.onPermissionDenied();
        }
    }

    /**
     * Chooses the folder for ConfigManager: the public Downloads folder plus "/" from API 33 on,
     * otherwise a tms folder at the external-storage root.
     */
    private void sync() {
        String path = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        else path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tms/";

        ConfigManager.INSTANCE.sync(this, path, configCallback);
    }

    /**
     * Reports the message through ShareUtils and finishes with result code 3, the error and both
     * key-exchange flags.
     */
    public void exitActivity(String errorMsg) {
        ShareUtils.sendTransactionStatus(paymentActivity, errorMsg);
        Intent intent = new Intent();

        intent.putExtra("error", errorMsg);

        intent.putExtra("KEY_EXCHANGE_STATUS",TerminalParameters.getInstance().getkeyExchangeCompleted());

        intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", TerminalParameters.getInstance().getAepsKeyExchangeCompleted());
        setResult(3, intent);
        finish();
    }
    /**
     * Asks PaymentManager to stop the running EMV process; the activity itself stays open.
     */
    public void cancelCurrentTransaction(String error) {

        LogUtils.printLog("CancelTransaction -> ", "Error : "+error);

        PaymentManager.getInstance().stopCurrentEmvProcess(error);
    }

    /**
     * True for the seven AePS types, AEPS_AUTHENTICATION included.
     */
    public boolean isAePSTransactionType(int transactionType) {
        return transactionType == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY || transactionType == RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL
                || transactionType == RaltevikPaymentConstants.AEPS_PURCHASE || transactionType == RaltevikPaymentConstants.AEPS_MINI_STATEMENT
                || transactionType == RaltevikPaymentConstants.AEPS_CASH_DEPOSIT || transactionType == RaltevikPaymentConstants.AEPS_FUND_TRANSFER
                || transactionType == RaltevikPaymentConstants.AEPS_AUTHENTICATION;
    }

    /**
     * Answer from checkAepsKeyInjection: true when the AePS key is usable.
     */
    interface CheckAEPSKeyExchange {
        void keyExchangeStatus(boolean status_);
    }

    /**
     * Answer from PaymentManager's merchant authentication status check.
     */
    interface MerchantAuthStatusInterface {
        void authStatus(boolean authenticated);
    }
}
