/*
 * Runs a card payment on the terminal. onCreate installs a TransactionListener that turns
 * transaction events into LCD output and calls on cardDetectionFragment, then initialises the SDK
 * on a background thread. If init succeeds, config sync and a location check run before process()
 * reads the launching intent. With login extras it checks the amount rules and logs in; with a
 * token only, it restores the stored terminal IDs and key-exchange flags and opens the payment
 * screen. startCardDetection connects the device, runs key exchange if needed, then builds the
 * fragment whose view creation starts the transaction.
 */
package in.raltevik.payment.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.SystemApi;

import in.raltevik.payment.sdk.app.ConfigManager;
import in.raltevik.payment.sdk.utils.ShareUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class PaymentActivity extends CommonPaymentActivity {

    /**
     * getClass() is the runtime class, so a subclass logs under its own simple name.
     */
    public String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the listener is built, because onTransactionSuccess passes this inherited
        // field to ShareUtils as the context.
        paymentActivity = this;

        // Each handler that calls cardDetectionFragment through runOnUiThread runs that call on
        // the main thread, whatever thread delivers the event.
        transactionListener = new TransactionListener() {

            @Override
            public void onCardDetected(int cardType, String bankName, String reason, String last4Digit) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The start time is stamped here when a card is detected. The end time is
                        // stamped on success or failure, both in the shared constants singleton.
                        RaltevikPaymentConstants.getInstance().setStartTime(Utils.getCurrentTime());
                        cardDetectionFragment.onCardDetected("Processing...");
                    }
                });
            }

            @Override
            public void onTransactionStarted() {
                // displayText drives the device LCD through LcdApi rather than an Android view, so
                // it is called here without posting to the UI thread.
                displayText("Please Wait...", 2, false);
            }

            @Override
            public void onSecondTapRequest() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardDetectionFragment.showDoubleTapWarning("Please Tap your Card Again");
                    }
                });
            }

            @Override
            public void onSecondTapDetected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }

            @Override
            public void onTransactionFailure(String message, String errorCode) {
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                // vibrate is true here, so after the message displayText also calls
                // BackToMainMenu_Api and LedLightOff_Api.
                displayText(message, 8, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardDetectionFragment.onTransactionFailed(message, errorCode);
                    }
                });
            }

            @Override
            public void onTransactionSuccess(HashMap<String, String> message, String errorCode) {
                // On success the LCD shows the errorCode string, not anything from the result map.
                displayText(errorCode, 4, true);
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result map is first kept in the inherited field, then sent through
                        // ShareUtils, then handed to the fragment together with errorCode.
                        transactionSuccessResultData = message;
                        ShareUtils.sendTransactionStatus(paymentActivity, message);
                        cardDetectionFragment.onTransactionSuccess(transactionSuccessResultData, errorCode);
                    }
                });
            }

            @Override
            public void onMobilePaymentRequest() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardDetectionFragment.showProcessing("Please refer to your mobile device.");
                    }
                });
            }

            @Override
            public void showTransactionList(ArrayList<TransactionModel> transactionListData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardDetectionFragment.showTransactionList(transactionListData);
                    }
                });
            }

            @Override
            public void keyExchangeRequired() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A key-exchange demand from the transaction layer ends in the logout
                        // confirmation, run on the main thread.
                        confirmKeyExchangeLogout();
                    }
                });
            }

            @Override
            public void onCancelTransactionButtonEnable(boolean buttonStatus) {
                // This fragment call is not posted with runOnUiThread, so it runs on whichever
                // thread delivers the event.
                cardDetectionFragment.showCancelButtonVisibleStatus(buttonStatus);
            }

            @Override
            public void dismissPinpad() {
            }

            @Override
            public void onRequestAmount() {

            }

            @Override
            public void onRequestInputPIN() {
            }

            @Override
            public int processMultiAID(String[] aids) {
                return 0;
            }

            @Override
            public void processMultiAID(String[] aids, int requestCode, int status) {

            }

            @Override
            public void refreshPinpadLayout(int vault, int noOfDigit, int showPipes, String message) {

            }

            @Override
            public void updatePinpad(int i) {

            }

        };
        // Called last, so transactionListener is already set when later steps pass it to
        // startTransaction.
        initPaymentSdk();
    }


    /**
     * Lights the LED selected by color, clears the screen, draws text and beeps. With vibrate true
     * it also calls BackToMainMenu_Api and then LedLightOff_Api.
     */
    public void displayText(String text, int color, boolean vibrate) {
        LcdApi.LedLightOn_Api(color);
        LcdApi.ScrCls_Api();
        LcdApi.ScrDisp_Api(1, 0, text, 8);
        SystemApi.Beep_Api(0);
        if (vibrate) {
            SystemApi.BackToMainMenu_Api();
            LcdApi.LedLightOff_Api(15);
        }
    }


    /**
     * The intent is read through storeIntentData before the thread starts. The worker posts the
     * progress text to the UI thread, then calls PaymentManager.init. A true result continues to
     * checkFiles; a false one closes the activity with a message.
     */
    public void initPaymentSdk() {
        Intent intent = storeIntentData();

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarText.setText("Please Wait ...");

                    }
                });


                PaymentManager.getInstance()
                        .init(getApplicationContext(), new CommonPaymentManager.SdkInitialize() {
                            @Override
                            public void onResult(boolean status) {
                                Timber.i(TAG, "InitSDK: " + status);
                                if (status) {
                                    checkFiles(intent);
                                } else {
                                    exitActivity("Sdk Initialization Failed");
                                }
                            }
                        });
            }
        }).start();
    }

    private void checkFiles(Intent intent) {
        // A config zip in place is synced first. Without one, or without storage access, the
        // flow goes on with the config already stored.
        checkSync(new ConfigManager.Callback() {
            @Override
            public void onPermissionDenied() {
                onComplete();
            }

            @Override
            public void onComplete() {
                // The location result is not checked, so process runs whether status is true or
                // false.
                checkLocation(new LocationCallback() {
                    @Override
                    public void onResult(boolean status) {
                        process(intent);
                    }
                });
            }
        });

    }

    /**
     * Chooses one of two branches from the extras. With LOGIN_ID and LOGIN_PASSWORD both present
     * it applies the amount rules and logs in. Otherwise it needs a TOKEN alone and restores
     * stored terminal state before opening the payment screen.
     */
    private void process(Intent intent) {
        Timber.i(TAG, "process-Init");
        Timber.i(TAG, intent.getIntExtra("TRANSACTION_TYPE", 0));
        String loginId = intent.getStringExtra("LOGIN_ID");
        String loginPassword = intent.getStringExtra("LOGIN_PASSWORD");
        int transactionType = intent.getIntExtra("TRANSACTION_TYPE", 0);


        // Both extras must be non-null and non-empty. Any other combination, such as an empty
        // LOGIN_ID, goes to the token branch below.
        if (loginId != null && !loginId.isEmpty() && loginPassword != null && !loginPassword.isEmpty()) {


            // Login needs a password-reset listener registered on PaymentManager. Without one, the
            // activity exits before any login is attempted.
            if (PaymentManager.getInstance().getPasswordResetListener() == null) {
                exitActivity("Password Reset Listener not Configured");
                return;
            }

            // For types that take no amount, a positive AMOUNT is rejected. For example, AMOUNT
            // 500 exits, while AMOUNT 0, a negative value or a missing extra is set to 0 and login
            // proceeds.
            if (Utils.isTransactionNotRequiredAmount(transactionType)) {
                System.out.println(TAG + "TransactionTypeNotReqAmt");
                if (intent.hasExtra("AMOUNT")) {
                    if (intent.getIntExtra("AMOUNT", 0) > 0) {

                        Timber.i("Transaction doesn't require amount");
                        exitActivity("Transaction doesn't require amount");
                    } else {
                        // Writes 0 back into AMOUNT on the same intent object that process
                        // received.
                        intent.putExtra("AMOUNT", 0);

                        // The login uses the credentials held in RaltevikPaymentConstants, not the
                        // LOGIN_ID and LOGIN_PASSWORD extras checked above.
                        String username = RaltevikPaymentConstants.getInstance().getLoginId();
                        String password = RaltevikPaymentConstants.getInstance().getLoginPassword();

                        if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                            try {
                                // An exception from the login is only printed, so the activity
                                // stays open with no exit message.
                                newTerminalLogin(username, password);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            exitActivity("Something went wrong!");
                            Timber.i("Login data is Empty!");
                        }

                    }
                } else {
                    intent.putExtra("AMOUNT", 0);
                    String username = RaltevikPaymentConstants.getInstance().getLoginId();
                    String password = RaltevikPaymentConstants.getInstance().getLoginPassword();

                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        try {
                            newTerminalLogin(username, password);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        exitActivity("Something went wrong!");
                        Timber.i("Login data is Empty!");
                    }
                }
            } else {
                System.out.println(TAG + "TransactionTypeReqAmt");
                // A missing AMOUNT reaches the validator as 0. Whether a value passes is decided
                // by Utils.checkTransactionAmountValidation, and a false result exits with the
                // message below.
                int amount = intent.getIntExtra("AMOUNT", 0);
                if (Utils.checkTransactionAmountValidation(amount)) {
                    String username = RaltevikPaymentConstants.getInstance().getLoginId();
                    String password = RaltevikPaymentConstants.getInstance().getLoginPassword();

                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        try {
                            newTerminalLogin(username, password);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        exitActivity("Something went wrong!");
                        Timber.i("Login data is Empty!");
                    }

                } else {
                    exitActivity("Amount Should be greater than 0");
                }

            }
        } else {
            Timber.i(TAG, "RETAILER_MODULE");

            String username = intent.getStringExtra("LOGIN_ID");
            String password = intent.getStringExtra("LOGIN_PASSWORD");
            String token = intent.getStringExtra("TOKEN");
            // Both login extras must be absent (null), not just empty, and TOKEN must be present.
            // For example, LOGIN_ID "" with a token fails here and exits with the generic message.
            if (username == null && password == null && token != null) {

                try {
                    // TID, MID and token are copied into TerminalParameters only when non-empty,
                    // so an empty stored value leaves the current parameter as it is. Both
                    // key-exchange flags are always copied. checkKeyInjection later reads the card
                    // flag to decide whether to fetch keys.
                    String storedTid = RaltevikPaymentConstants.getInstance().TID;
                    String storedMid = RaltevikPaymentConstants.getInstance().MID;
                    String storedToken = RaltevikPaymentConstants.getInstance().M_TOKEN;
                    boolean storedKeyExchangeStatus = RaltevikPaymentConstants.getInstance().TERMINAL_KEY_EXCHANGE_STATUS;
                    boolean storedAePSKeyExchangeStatus = RaltevikPaymentConstants.getInstance().TERMINAL_AEPS_KEY_EXCHANGE_STATUS;

                    if (storedTid != null && !storedTid.isEmpty()) {
                        TerminalParameters.getInstance().setTid(storedTid);
                    }
                    if (storedMid != null && !storedMid.isEmpty()) {
                        TerminalParameters.getInstance().setMid(storedMid);
                    }
                    if (storedToken != null && !storedToken.isEmpty()) {
                        TerminalParameters.getInstance().setLoginToken(storedToken);
                    }
                    TerminalParameters.getInstance().setKeyExchangeCompleted(storedKeyExchangeStatus);
                    TerminalParameters.getInstance().setAepsKeyExchangeCompleted(storedAePSKeyExchangeStatus);

                    if (isAePSTransactionType(transactionType)) {
                        String IIN = intent.getStringExtra("IIN");

                        if (IIN != null && !IIN.isEmpty()) {
                            Timber.i("StoredIINData %s", new Gson().toJson(IIN));

                            // The TypeToken keeps the List<ApiResponse.IINFile> element type, so
                            // Gson builds IINFile objects from the IIN JSON array. A plain class
                            // literal would lose that generic type.
                            Type type = new TypeToken<List<ApiResponse.IINFile>>() {
                            }.getType();

                            List<ApiResponse.IINFile> IINResponseItems = new Gson().fromJson(IIN, type);

                            System.out.println("IINResponseItems : " + IINResponseItems);
                            TerminalParameters.getInstance().setIINSets(IINResponseItems);
                        }
                    }


                    // Navigation is posted to the main thread. A JSONException from it is only
                    // printed, while any exception in the block above exits with its message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                navigatePaymentScreen();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    System.out.println("error : " + e.getMessage());
                    exitActivity(e.getMessage());
                }
            } else {
                Timber.i("Login data and Token are Empty!");
                exitActivity("Something went wrong!");
            }
        }
    }

    @Override
    public void startCardDetection(boolean isFallback, long amount) {
        Timber.i("startCardDetection");
        checkDevice(new Action() {
            @Override
            public void start() {
                checkKeyInjection(new Action() {
                    @Override
                    public void start() {

                        LcdApi.LedLightOff_Api(15);
                        // transactionAmount is handled in paise. With 12550 the fragment shows
                        // 125.5 and the transaction gets 12550, and any fractional paise are cut
                        // off by the int cast.
                        double amountInPaise = transactionAmount;
                        Integer payableAmount = (int) amountInPaise;
                        String transactionType = Utils.getTransactionTypeForSubHeading(PaymentManager.getInstance().getTransactionType());
                        cardDetectionFragment = new CardDetectFragment(transactionType, amountInPaise / 100, "", logo, PaymentActivity.this, "card");

                        // The transaction starts only after the fragment's view exists, because
                        // listener callbacks call methods on cardDetectionFragment.
                        cardDetectionFragment.setAction(new CardDetectFragment.Action() {
                            @Override
                            public void onViewCreated() {
                                disableForm();
                                startTransaction(payableAmount, 0, isFallback);
                            }
                        });
                        loadFragment(cardDetectionFragment);
                    }
                });

            }
        });
    }

    private void startTransaction(long amount, long tip, boolean isFallback) {
        // Passes the inherited mobileNumber, this activity, and the listener built in onCreate.
        PaymentManager.getInstance().startTransaction(amount, tip, mobileNumber, this, transactionListener, isFallback);
    }


    /**
     * The splash and progress updates are queued on the main looper, and initDevice is called
     * right away on the calling thread. A result of 0 runs the action on the main thread. Any
     * other result opens BluetoothActivity, and a thrown exception closes the activity.
     */
    private void checkDevice(final Action action) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.out.println("checkDeviceInit-run");
                splashScreen.setVisibility(View.VISIBLE);
                keyInjectionRetry.setVisibility(View.GONE);
                progressBarText.setText("Connecting Device ...");

                System.out.println("checkDevice-end");
            }

        });

        try {
            PaymentManager.getInstance().initDevice(BluetoothActivity.isBluetoothEnabled(), new PaymentManager.InitDevice() {
                @Override
                public void onInit(int result) {
                    System.out.println("Init Device: " + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != 0) {
                                System.out.println("Bluetooth Activity Start");
                                Intent intent = new Intent(PaymentActivity.this, BluetoothActivity.class);
                                intent.putExtra("connectivity_error", "Failed to connect to the device");
                                // The activity is started for result with request code 1200. This
                                // class's onActivityResult only calls super, so nothing here
                                // restarts the action when that screen returns.
                                startActivityForResult(intent, 1200);
                            } else {
                                action.start();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            exitActivity("Device connection Failed");
        }

    }

    /**
     * All work runs on the main looper. If the card key-exchange flag is false, a key exchange
     * runs with the stored login token; otherwise the action starts at once.
     */
    private void checkKeyInjection(final Action action) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                splashScreen.setVisibility(View.VISIBLE);
                round_progress_bar.setVisibility(View.VISIBLE);
                progressBarText.setText("Connecting Device ...");
                progressBarText.setTextColor(Color.parseColor("#3E6698"));

                if (!TerminalParameters.getInstance().getkeyExchangeCompleted()) {
                    progressBarText.setText("Fetching Keys...");
                    PaymentManager.getInstance()
                            .startKeyExchange(new KeyExchangeListener() {
                                @Override
                                public void onSuccess() {

                                    // AIDs and CAPKs are reloaded from file before the flag is set
                                    // and the action starts, so the transaction begins with the
                                    // fetched keys loaded.
                                    KeyManager.getInstance().loadAidsFromFile();
                                    KeyManager.getInstance().loadCapksFromFile();

                                    TerminalParameters.getInstance().setKeyExchangeCompleted(true);
                                    Timber.i("onSuccess: keyInjection Done");
                                    round_progress_bar.setVisibility(View.INVISIBLE);
                                    keyInjectionRetry.setVisibility(View.GONE);
                                    progressBarText.setText("Fetching Keys");
                                    splashScreen.setVisibility(View.GONE);
                                    action.start();
                                }

                                @Override
                                public void onFailure(String error) {
                                    // On failure the flag stays false, the error is shown in red
                                    // with the retry view, and the action is not started, so the
                                    // card detection flow stops here.
                                    TerminalParameters.getInstance().setKeyExchangeCompleted(false);
                                    progressBarText.setText(error + " on key Injection");
                                    progressBarText.setTextColor(Color.parseColor("#FF0000"));
                                    round_progress_bar.setVisibility(View.INVISIBLE);
                                    keyInjectionRetry.setVisibility(View.VISIBLE);
                                    Timber.e(TAG + "onFailure: keyInjection failed ");
                                }
                            }, TerminalParameters.getInstance().getLoginToken());
                } else {
                    action.start();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void cancelTransactionDialog() {
        confirmTransactionDialog();
    }

    private void goActivity() {

    }

    private void setResult(int i, Intent resultData, Intent data) {

    }

    /**
     * A single-step callback used to chain the device check, the key check and fragment creation.
     * Each step calls start() only when it succeeds.
     */
    interface Action {
        void start();
    }
}
