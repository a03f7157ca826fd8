/*
 * Runs a payment terminal's card, AEPS biometric, login, password and report operations by filling
 * ApiRequest objects and sending them through ApiClient with Retrofit callbacks that report to
 * listeners. A card sale starts in doTransaction, waits for a location lookup and is sent by
 * callSendApiWithLoc; completion, status check and reversal calls (doComplete, doStatusCheck,
 * doReversal) follow up with bounded retries, and AEPS has its own methods for the same chain.
 * State is shared through the static transactionType, the transactionSession that builders read
 * and callbacks write, and the listener fields. Report and charge-slip downloads store their
 * results in fields that printChargeSlipHelper later prints.
 */
package in.raltevik.payment.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import in.raltevik.payment.sdk.aeps.AepsKeyExchangeAsyncTask;
import in.raltevik.payment.sdk.aeps.AepsTransactionListener;
import in.raltevik.payment.sdk.aeps.Tools;
import in.raltevik.payment.sdk.aeps.TransactionAmountParameters;
import in.raltevik.payment.sdk.app.App;
import in.raltevik.payment.sdk.app.PermissionUtils;
import in.raltevik.payment.sdk.utils.ChallengeClass;
import in.raltevik.payment.sdk.utils.LogUtils;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Every method works on the fields of one instance, and Retrofit callbacks write back into that
 * same transactionSession, so two flows running on one instance at once would overwrite each
 * other's session data and listeners.
 */
public class CommonPaymentManager {
    /**
     * Timber tag under which caught exceptions from JSON building, error parsing and SDK
     * reinitialisation are logged.
     */
    public static final String ERROR_TRACE_TAG = "ErrorTrace";
    /**
     * These five keys name the fields of the JSON objects that newLogin, resetPassword,
     * changePassword and changeSdkPassword build before ChallengeClass.getLoginData turns them
     * into apiRequest.data; changing a value changes the field name in every such payload.
     */
    public static final String KEY_AUTH_KEY = "authKey";
    /**
     * Its value, deviceNumber, is the field newLogin fills from
     * PaymentManager.getLoginDeviceNumber(3, "").
     */
    public static final String KEY_DEVICE_SERIAL_NAME = "deviceNumber";
    /**
     * Holds the current password in the reset payloads: resetPassword fills it from
     * LOGIN_PASSWORD, changePassword from getOldPassword, and changeSdkPassword from its caller.
     */
    public static final String KEY_OLD_PASSWORD = "oldPassword";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USERNAME = "username";
    /**
     * Static, so every instance shares one value. The card flow branches on 1, 2, 4, 5, 8, 9, 10
     * and 11 when it picks processing codes, amounts and balance handling. successAepsTransaction
     * checks it for 22; the AEPS builders read the same field through
     * PaymentManager.getInstance().getTransactionType().
     */
    static int transactionType;
    public boolean isNavigateFromSDK = true;

    /**
     * Reported to both PasswordResetListener.onPasswordResetFailed and NewLoginListener.onFailed
     * when the password pattern cannot be fetched or arrives without a rule, so the two listeners
     * see the same text in that case.
     */
    public static final String PASSWORD_RULE_FAILED = "Password Rule Loading Failed";

    /**
     * Only read to ask Utils.isNetworkConnected which message to give on error paths;
     * printBatchReport, printEodReport and printChargeSlip take their own Context parameter of the
     * same name, which shadows this field.
     */
    Context mContext;

    /**
     * Prefix for Timber messages; several calls concatenate it directly before the text, with no
     * separator.
     */
    String TAG = "CommonPaymentManager";
    /**
     * Reader type of the current card, compared with CARD_TYPE_MAG, CARD_TYPE_IC and
     * CARD_TYPE_PICC: it decides whether DE45 or DE55 are sent, whether callSendApiWithLoc tells
     * the listener itself, and what Utils.getCardType returns for card_type.
     */
    byte cardType;


    boolean sdkIntialized = false;

    /**
     * Cleared by changePassword and changeSdkPassword just before their request goes out, whatever
     * the outcome; isChangePasswordRequested reports it.
     */
    boolean changePasswordRequested = false;
    public double refundAmount;
    /**
     * Chooses money_add_source (card or cash) in doTransaction and the DE48 suffix for MONEY_ADD;
     * a value matching neither constant leaves money_add_source unset, and the DE48 branch then
     * treats it as card.
     */
    int moneyAddSource = RaltevikPaymentConstants.MONEY_ADD_SOURCE_CARD;
    String packageName = "in.raltevik.payment.app.key";
    boolean keyInjectionFailedStatus = true;
    boolean cardDetectStatus = false;
    /**
     * Receives every card outcome, the transaction list and key-exchange prompts; callbacks call
     * it with no null check, so it must be set before any card or listing method runs.
     */
    TransactionListener mTransactionListener;

    /**
     * newLogin starts the forced first-login reset only when this listener is set; with none, a
     * first login ends in onFailed("Password Reset Failed").
     */
    public void setPasswordResetListener(PasswordResetListener passwordResetListener) {
        this.passwordResetListener = passwordResetListener;
    }

    private PasswordResetListener passwordResetListener;

    public PasswordResetListener getPasswordResetListener() {
        return this.passwordResetListener;
    }

    /**
     * Per-transaction state: builders read card data, amounts and the KSN from it, and callbacks
     * write ids, codes, balances and descriptions back. Card methods need it non-null on entry;
     * doAepsTransaction and doAepsMerchantAuthTransaction replace it with a new session.
     */
    TransactionSession transactionSession;
    /**
     * Filled by printChargeSlip and fetchUpiResponseData, set to null when a download fails, and
     * printed by printChargeSlipHelper when no report type is given.
     */
    ChargeSlipResponse chargeSlipResponse;
    /**
     * Filled by printBatchReport and printEodReport and printed by printChargeSlipHelper when a
     * report type is given; it holds null after a failed download.
     */
    ChargeSlipDetailedReport detailedReport;

    /**
     * AEPS counterpart of mTransactionListener; doAepsTransaction and
     * doAepsMerchantAuthTransaction store the caller's listener here, and every AEPS callback,
     * retry and reversal reports through it.
     */
    AepsTransactionListener mAepsTransactionListener;

    /**
     * Treats an empty login token as logged out; the token must not be null, because equals is
     * called on it.
     */
    public boolean isLoggedIn() {
        return !TerminalParameters.getInstance().getLoginToken().equals("");
    }

    /**
     * The activity is only used as the host for the paper warning dialog in warnPaperError.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    Activity currentActivity;

    /**
     * Reads the fallback flag of the current card session, so transactionSession must already be
     * set.
     */
    public boolean isFallbackSet() {
        return this.transactionSession.isFallback;
    }

    /**
     * Lists today's transactions for the card in the current session: the listener hears
     * onTransactionStarted first, then either showTransactionList or onTransactionFailure.
     */
    public void getTodayTransactions() {
        mTransactionListener.onTransactionStarted();
        final ApiRequest apiRequest = new ApiRequest();
        // The lookup key is the masked form of the session's card number, together with the stored
        // terminal id.
        apiRequest.masked_pan = Utils.getMaskedPan(this.transactionSession.cardNumber);
        apiRequest.tid = TerminalParameters.getInstance().getTid();
        final Callback<TransactionResponse> transactionResponseCallback = new Callback<TransactionResponse>() {
            @Override
            public void onResponse(Call<TransactionResponse> call, Response<TransactionResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        TransactionResponse transactionResponse = response.body();
                        // A 200 with a body but an empty docs list, a 200 with no body and any
                        // other status all end in the same No Transactions found message with an
                        // empty id.
                        if (!transactionResponse.docs.isEmpty()) {
                            mTransactionListener.showTransactionList(transactionResponse.docs);
                        } else {
                            mTransactionListener.onTransactionFailure("No Transactions found", "");
                        }
                    } else {
                        mTransactionListener.onTransactionFailure("No Transactions found", "");
                    }
                } else {
                    mTransactionListener.onTransactionFailure("No Transactions found", "");
                }
            }

            @Override
            public void onFailure(Call<TransactionResponse> call, Throwable t) {
                // A network failure passes the throwable's own message instead.
                mTransactionListener.onTransactionFailure(t.getMessage(), "");
            }
        };
        // An empty map is passed; nothing is added to it here.
        Map<String, Object> map = new HashMap<>();
        ApiClient.getInstance().getTodayTransactions(apiRequest, map, transactionResponseCallback);
    }


    public boolean isChangePasswordRequested() {
        return changePasswordRequested;
    }

    public boolean isSdkIntialized() {
        return sdkIntialized;
    }

    /**
     * Reads the last six characters of the session KSN as a hexadecimal counter, so a KSN ending
     * in 00001F gives 31. A KSN shorter than six characters makes substring throw.
     */
    public int getTransactionCount() {
        String ksn = transactionSession.ksn;
        String txnCount = ksn.substring(ksn.length() - 6);
        return Integer.parseInt(txnCount, 16);
    }


    /**
     * Confirms a host-approved card transaction with the chip results; limit is how many
     * completion attempts may be made, and reverseFlag chooses what happens when none succeeds:
     * doStatusCheck(5) when false, doReversal with response code 68 when true.
     */
    void doComplete(final int limit, final boolean reverseFlag) {
        LogUtils.printLog("DoComplete", "Initialize : " + reverseFlag);
        // A one-element array so the anonymous callback can decrement the count; each call to
        // doComplete gets its own counter.
        final int[] counter = {limit};
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.device_serial_no = transactionSession.device_serial_no;
        apiRequest.transaction_id = transactionSession.transactionId;
        // The IMEI is read through KeyManager's context, not mContext.
        apiRequest.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        // TVR, TSI, transaction certificate and script results are attached only when non-empty,
        // so an empty value is left off the request rather than sent blank.
        if (transactionSession.tvr != null && !transactionSession.tvr.isEmpty()) {
            apiRequest.tvr = transactionSession.tvr;
        }
        if (transactionSession.tsi != null && !transactionSession.tsi.isEmpty()) {
            apiRequest.tsi = transactionSession.tsi;
        }
        if (transactionSession.tc != null && !transactionSession.tc.isEmpty()) {
            apiRequest.transaction_certificate = transactionSession.tc;
        }
        if (transactionSession.scriptResults != null && !Utils.isEmpty(transactionSession.scriptResults)) {
            // Script results are held as bytes in the session and sent as a hex string.
            apiRequest.script_results = Utils.bytes2HexString(transactionSession.scriptResults);
        }
        // Only a positive top-up amount is sent; zero or a negative value leaves the field unset.
        if (this.transactionSession.topupAmount > 0.0) {
            apiRequest.topup_amount = this.transactionSession.topupAmount;
        }

        Callback<ApiResponse> apiResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        resetCounter();
                        String transactionStatus = apiResponse.status;
                        // Status is compared without case; for balance-type transactions a success
                        // shows the formatted balance, otherwise the listener gets the raw status
                        // text, such as success, as its message.
                        if (transactionStatus.equalsIgnoreCase("success")) {
                            if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY || transactionType == RaltevikPaymentConstants.MICROATM || transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
                                showAccountBalance();
                            } else {
                                mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), transactionStatus);
                            }
                        } else if (transactionStatus.equalsIgnoreCase("failed")) {
                            mTransactionListener.onTransactionFailure("Transaction Failed", apiRequest.transaction_id);
                        }
                    } else {
                        // A 200 with no body and a 422 are final: the counter is cleared and the
                        // transaction fails with no retry or reversal.
                        resetCounter();
                        failTransaction(apiRequest.transaction_id);
                    }
                } else if (response.code() == 422) {
                    resetCounter();
                    failTransaction(apiRequest.transaction_id);
                } else {
                    // Any other status, like a network failure, goes to retry.
                    retry();
                }
            }

            private void resetCounter() {
                counter[0] = 0;
            }


            private void retry() {
                Timber.i(TAG + "retry: retrying " + counter[0]);

                // Worked through: doComplete(3, false) that keeps failing makes three requests
                // (counter 3 drops to 2, then doComplete(2, false), then doComplete(1, false),
                // whose counter reaches 0) and then calls doStatusCheck(5). Retries always pass
                // reverseFlag false, so only an attempt started with reverseFlag true and a limit
                // of 0 or 1, such as the doComplete(1, true) that doStatusCheck makes for a
                // pending result, falls through to doReversal.
                if (counter[0] == 0) {
                    if (!reverseFlag) {
                        doStatusCheck(5);
                    } else {
                        // The reversal reads this code into DE39, so it has to be stored before
                        // doReversal is called.
                        transactionSession.reversalResponseCode = "68";
                        doReversal();
                    }
                } else {
                    counter[0] -= 1;
                    if (counter[0] > 0) {
                        doComplete(counter[0], false);
                    } else {
                        if (!reverseFlag) {
                            doStatusCheck(5);
                        } else {
                            transactionSession.reversalResponseCode = "68";
                            doReversal();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                retry();
            }
        };

        ApiClient.getInstance().doComplete(apiRequest, apiResponseCallback);
    }


    /**
     * Publishes the transaction id to RaltevikPaymentConstants before the listener is told.
     * Balance-type transactions report the formatted balance instead of the fixed text.
     */
    private void successTransaction() {
        LogUtils.printLog("Transaction Status:", "Success");
        RaltevikPaymentConstants.getInstance().setTransactionId(transactionSession.transactionId);
        if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY || transactionType == RaltevikPaymentConstants.MICROATM || transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
            showAccountBalance();
        } else {
            mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), "Transaction Success");
        }

    }

    /**
     * Counts a status record as successful only when response_code is 00, status is success (both
     * compared without case) and is_reversed is not TRUE; a null is_reversed passes. For example
     * 00 with status SUCCESS and is_reversed null gives true, while the same record with
     * is_reversed true gives false.
     */
    public boolean checkStatusResponse(TransactionModel apiResponse) {
        boolean success = apiResponse.response_code.equalsIgnoreCase("00");
        if (Boolean.TRUE.equals(apiResponse.is_reversed)) {
            success = false;
        }
        if (!apiResponse.status.equalsIgnoreCase("success")) {
            success = false;
        }
        return success;
    }

    /**
     * Asks the host for the stored outcome of the current card transaction and settles it as
     * success, one last completion for a pending record, or failure, making up to limit requests
     * when the host does not answer.
     */
    private void doStatusCheck(final int limit) {
        LogUtils.printLog("DoStatusCheck", "Limit : " + limit);
        // An absent or empty session serial is sent as an empty string.
        String deviceSerialNumber = "";
        if (transactionSession.device_serial_no != null && !transactionSession.device_serial_no.isEmpty()) {
            deviceSerialNumber = transactionSession.device_serial_no;
        }
        String imeiNumber = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        // The id is taken from the session's result map, not from
        // transactionSession.transactionId.
        String transactionId = transactionSession.getResultData().get("transaction_id");

        final int[] counter = {limit};

        Callback<TransactionModel> apiResponseCallback = new Callback<TransactionModel>() {
            @Override
            public void onResponse(Call<TransactionModel> call, Response<TransactionModel> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        TransactionModel apiResponse = response.body();
                        // A full success ends the check through successTransaction, which
                        // publishes the id before telling the listener.
                        if (checkStatusResponse(apiResponse)) {
                            resetCounter();
                            successTransaction();
                        } else if (apiResponse.response_code.equalsIgnoreCase("00") && !apiResponse.status.equalsIgnoreCase("failed") && !Boolean.TRUE.equals(apiResponse.is_reversed)) {
                            // A pending record with code 00 gets a single completion with
                            // reverseFlag true; by doComplete's retry rules, if that attempt also
                            // gets no usable answer the transaction is reversed with code 68.
                            if (apiResponse.status.equalsIgnoreCase("pending") && apiResponse.response_code.equalsIgnoreCase("00")) {
                                doComplete(1, true);
                            }
                        } else {
                            resetCounter();
                            // A code other than 00, a failed status or a reversed record is
                            // reported as failed with the id looked up above.
                            failTransaction(transactionId);
                        }
                    } else {
                        // A null body ends the check as a failure.
                        resetCounter();
                        Timber.i("%s onResponse: response null!", TAG);
                        failTransaction(transactionId);
                    }
                } else if (response.code() == 422) {
                    // A 422 here ends the check as a failure.
                    resetCounter();
                    Timber.i("%s onResponse: flag as failure", TAG);
                    failTransaction(transactionId);
                } else {
                    // Other statuses and network failures use up one attempt through retry.
                    retry();
                }
            }

            private void retry() {
                Timber.i(TAG + "retry: retrying " + counter[0]);

                // Worked through with limit 5: each failed request lowers the count and calls
                // doStatusCheck with what is left (4, 3, 2, 1), and when doStatusCheck(1) fails
                // the count reaches 0 and the listener hears Transaction failed, so five requests
                // are made in all. A limit of 0 restarts with five.
                if (counter[0] == 0) {
                    doStatusCheck(5);
                } else {
                    counter[0] -= 1;
                    if (counter[0] > 0) {
                        doStatusCheck(counter[0]);
                    } else {
                        Timber.i("%s retry: scenario", TAG);
                        mTransactionListener.onTransactionFailure("Transaction failed", transactionId);
                    }
                }
            }

            private void resetCounter() {
                counter[0] = 0;
                Timber.i("%s resetCounter: resettingCounter = 0", TAG);
            }

            @Override
            public void onFailure(Call<TransactionModel> call, Throwable t) {
                Timber.i(TAG + "onResponse: doStatusCheckfailed");
                retry();
            }
        };

        ApiClient.getInstance().doStatusCheck(transactionId, deviceSerialNumber, imeiNumber, apiResponseCallback);
    }

    /**
     * Logs the id and reports the fixed Transaction Failed text with it.
     */
    private void failTransaction(String transactionId) {
        LogUtils.printLog("Transaction Status:", "Failed(" + transactionId + ")");
        mTransactionListener.onTransactionFailure("Transaction Failed", transactionId);
    }

    /**
     * Reports a balance-type success: with no balance identifier it sends the plain success text,
     * otherwise it formats accountBalance as en-IN currency and prefixes + for C or - for D,
     * compared without case. For a balance of 1234.5 with D the message is a minus sign and a
     * space before the formatted amount; any other identifier, including an empty one, gets no
     * sign.
     */
    public void showAccountBalance() {
        LogUtils.printLog("Success Status: ", "ShowAccountBalance");
        if (transactionSession.balance_identifier == null) {
            mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), "Transaction Success");
        } else {
            String balanceAmount = NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(transactionSession.accountBalance);

            if (transactionSession.balance_identifier.equalsIgnoreCase("C")) {
                balanceAmount = "+ " + balanceAmount;
            } else if (transactionSession.balance_identifier.equalsIgnoreCase("D")) {
                balanceAmount = "- " + balanceAmount;
            }
            System.out.println("BalanceAmount :  " + balanceAmount);
            LogUtils.printLog("Success Status : ", "BalanceAmount(" + balanceAmount + ")");
            // The formatted text is stored on the session as well as passed as the success
            // message.
            transactionSession.balance_enq_amount = balanceAmount;
            mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), balanceAmount);
        }
    }

    /**
     * Fetches the password rule set for authKey and hands it to the handler: true with the body
     * only for a 200 that has one, false with null for every other status, a 200 with no body, or
     * a network failure.
     */
    public void fetchPasswordPattern(final String authKey, final PasswordPatternHandler passwordPatternHandler) {
        LogUtils.printLog("FetchPasswordPattern : ", "Initialize");
        PatternRequest patternRequest = new PatternRequest();
        patternRequest.authKey = authKey;

        Callback<PatternResponse> patternResponseCallback = new Callback<PatternResponse>() {
            @Override
            public void onResponse(Call<PatternResponse> call, Response<PatternResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        LogUtils.printLog("FetchPasswordPattern : ", "Success");
                        passwordPatternHandler.getPasswordStatus(true, response.body());
                    } else {
                        LogUtils.printLog("FetchPasswordPattern : ", "Failed");
                        passwordPatternHandler.getPasswordStatus(false, null);
                    }
                } else {
                    LogUtils.printLog("FetchPasswordPattern : ", "Failed(" + response.code() + ")");
                    passwordPatternHandler.getPasswordStatus(false, null);
                }
            }

            @Override
            public void onFailure(Call<PatternResponse> call, Throwable t) {
                passwordPatternHandler.getPasswordStatus(false, null);
            }
        };
        ApiClient.getInstance().getPasswordPattern(patternRequest, patternResponseCallback);
    }


    /**
     * Outcome of newLogin, including the forced first-login reset that it chains into; onFailed
     * carries a message ready to show.
     */
    public interface NewLoginListener {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * Logs in with an encoded payload of username, password and device number. A returning user
     * gets the terminal parameters stored and onSuccess; a first login fetches the password rule,
     * asks the PasswordResetListener for a new password, calls resetPassword and, on its success,
     * logs in again.
     */
    public void newLogin(String username, String password, final NewLoginListener newLoginListener) {

        ApiRequest apiRequest = new ApiRequest();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_USERNAME, username);
            jsonObject.put(KEY_PASSWORD, password);
            // A JSONException from these puts is only logged, and the payload is then encoded with
            // whatever keys were added before it.
            jsonObject.put(KEY_DEVICE_SERIAL_NAME, PaymentManager.getInstance().getLoginDeviceNumber(3, ""));
        } catch (JSONException ex) {
            Timber.tag(ERROR_TRACE_TAG).e(ex);
        }
        // The plain JSON never leaves this method; only the result of ChallengeClass.getLoginData
        // is sent in data.
        apiRequest.data = ChallengeClass.getLoginData(jsonObject.toString());
        apiRequest.app_version = "4.0.20";

        Callback<ApiResponse> loginResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.code() == 200) {
                    if (response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        // The session token arrives in the token response header, not in the body,
                        // and is only stored when this is not a first login.
                        String loginToken = response.headers().get("token");
                        boolean isFirstTimeLogin = apiResponse.is_first_login;
                        // On a first login nothing is stored: setTerminalParameters is not called,
                        // and the token read above is dropped until the login that follows a
                        // successful reset.
                        if (isFirstTimeLogin) {
                            if (passwordResetListener != null) {
                                fetchPasswordPattern(apiResponse.authKey, (passwordStatus, patternResponse) -> {
                                    if (passwordStatus) {
                                        if (patternResponse.pwdRule != null) {
                                            // The app returns the new password through this
                                            // callback; a null or empty password is dropped
                                            // without calling either listener.
                                            PasswordResetListener.PasswordCallback callback = newPassword -> {
                                                if (newPassword != null && !newPassword.isEmpty()) {
                                                    // resetPassword reports both to the reset listener
                                                    // and to this same login listener, and on success
                                                    // runs newLogin again.
                                                    resetPassword(apiResponse.authKey, newPassword, newLoginListener);
                                                }
                                            };
                                            passwordResetListener.onPasswordReset(patternResponse.getPwdRule(), callback);
                                        } else {
                                            // A successful fetch whose pwdRule is null is handled
                                            // the same as a failed fetch.
                                            passwordResetListener.onPasswordResetFailed(PASSWORD_RULE_FAILED);
                                            newLoginListener.onFailed(PASSWORD_RULE_FAILED);
                                        }
                                    } else {
                                        passwordResetListener.onPasswordResetFailed(PASSWORD_RULE_FAILED);
                                        newLoginListener.onFailed(PASSWORD_RULE_FAILED);
                                    }
                                });
                            } else {
                                newLoginListener.onFailed("Password Reset Failed");
                            }
                        } else {
                            Timber.i("%sonResponse: is_first_login false", TAG);
                            // Terminal parameters are stored before onSuccess, so the login
                            // listener can read TID, MID and the key-exchange flags at once.
                            setTerminalParameters(loginToken, apiResponse);
                            newLoginListener.onSuccess();
                        }
                    } else {
                        // A 200 with no body gives the same message as a reset failure.
                        newLoginListener.onFailed("Password Reset Failed");
                    }
                } else if (response.code() == 422) {
                    // A 422 passes the server's error text through Utils.getErrorMessage.
                    String message = Utils.getErrorMessage(response.errorBody());
                    newLoginListener.onFailed(message);
                } else {
                    // Other statuses say No Internet Connectivity only when the device reports no
                    // network; otherwise they give a generic message.
                    if (!Utils.isNetworkConnected(mContext)) {
                        newLoginListener.onFailed("No Internet Connectivity");
                    } else {
                        newLoginListener.onFailed("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!Utils.isNetworkConnected(mContext)) {
                    newLoginListener.onFailed("No Internet Connectivity");
                } else {
                    // A transport failure while connected passes the throwable's message.
                    newLoginListener.onFailed(t.getMessage());
                }
            }
        };

        ApiClient.getInstance().login(apiRequest, loginResponseCallback);
    }

    /**
     * Runs the forced first-login reset. The old password comes from
     * RaltevikPaymentConstants.LOGIN_PASSWORD. passwordResetListener must be non-null, which
     * newLogin ensures before it gets here.
     */
    private void resetPassword(String authKey, String password, NewLoginListener newLoginListener) {
        ApiRequest apiRequest = new ApiRequest();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PASSWORD, password);
            // The old password is read from the LOGIN_PASSWORD field, so that field must hold the
            // password used for the first login.
            jsonObject.put(KEY_OLD_PASSWORD, RaltevikPaymentConstants.getInstance().LOGIN_PASSWORD);
            jsonObject.put(KEY_AUTH_KEY, authKey);
        } catch (JSONException e) {
            Timber.tag(ERROR_TRACE_TAG).e(e);
            LogUtils.printLog("Error : ", e.getMessage());
            // A JSON error tells both listeners and returns before any request is sent.
            passwordResetListener.onPasswordResetFailed(e.getMessage());
            newLoginListener.onFailed(e.getMessage());
            return;
        }
        apiRequest.data = ChallengeClass.getLoginData(jsonObject.toString());

        Callback<ApiResponse> passwordResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.code() == 200) {
                    passwordResetListener.onPasswordResetSuccess();
                    // After a successful reset the login is repeated with getLoginId() and the new
                    // password, so the caller's listener finally hears the result of that second
                    // login.
                    newLogin(RaltevikPaymentConstants.getInstance().getLoginId(), password, newLoginListener);
                } else if (response.code() == 422) {
                    // A 422 prefers the error field of the body over message; the fallback text is
                    // used when neither is present or there is no error body.
                    String errMessage = "Something went wrong";
                    try {
                        if (response.errorBody() != null) {
                            JSONObject errJson = new JSONObject(response.errorBody().string());
                            if (errJson.has("error")) {
                                errMessage = errJson.getString("error");
                            } else if (errJson.has("message")) {
                                errMessage = errJson.getString("message");
                            }
                        }
                        passwordResetListener.onPasswordResetFailed(errMessage);
                        newLoginListener.onFailed(errMessage);
                    } catch (Exception e) {
                        Timber.tag("ResetPassword").e(e, "Failed");
                        passwordResetListener.onPasswordResetFailed(e.getMessage());
                        newLoginListener.onFailed(e.getMessage());
                    }
                } else {
                    if (!Utils.isNetworkConnected(mContext)) {
                        passwordResetListener.onPasswordResetFailed("No Internet Connectivity");
                        newLoginListener.onFailed("No Internet Connectivity");
                    } else {
                        passwordResetListener.onPasswordResetFailed("Something went wrong");
                        newLoginListener.onFailed("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!Utils.isNetworkConnected(mContext)) {
                    passwordResetListener.onPasswordResetFailed("No Internet Connectivity");
                    newLoginListener.onFailed("No Internet Connectivity");
                } else {
                    passwordResetListener.onPasswordResetFailed(t.getMessage());
                    newLoginListener.onFailed(t.getMessage());
                }
            }
        };
        // An empty token string is passed here, while changePassword and changeSdkPassword pass
        // the token stored by verifyTerminalOtp.
        ApiClient.getInstance().updatePassword("", apiRequest, passwordResponseCallback);
    }


    /**
     * First step of the OTP password reset; a 200 only calls requestVerifyOtp and stores nothing.
     */
    public void forgotPassword(final String username, final LoginListener loginListener) {

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.username = username;

        Callback<ApiResponse> forgotPasswordResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.code() == 200) {
                    loginListener.requestVerifyOtp();
                } else if (response.code() == 422) {
                    // A 422 passes the server's error text; other statuses and transport failures
                    // choose between the connectivity text and a generic one.
                    String message = Utils.getErrorMessage(response.errorBody());
                    loginListener.onFailure(message);
                } else {
                    if (!Utils.isNetworkConnected(mContext)) {
                        loginListener.onFailure("No Internet Connectivity");
                    } else {
                        loginListener.onFailure("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Unlike newLogin, a transport failure while connected gives the generic text, not
                // the throwable's message.
                if (!Utils.isNetworkConnected(mContext)) {
                    loginListener.onFailure("No Internet Connectivity");
                } else {
                    loginListener.onFailure("Something went wrong");
                }
            }
        };

        ApiClient.getInstance().forgotPassword(apiRequest, forgotPasswordResponseCallback);
    }

    /**
     * Second step of the OTP reset: a 200 stores the token header as the change-password token
     * that changePassword and changeSdkPassword later send, then asks the app for a new password.
     */
    public void verifyTerminalOtp(final String username, final String otp, final LoginListener loginListener) {

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.username = username;
        apiRequest.otp = otp;

        Callback<ApiResponse> verifyTerminalOtpResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.code() == 200) {
                    String changePasswordToken = response.headers().get("token");
                    TerminalParameters.getInstance().setChangePasswordToken(changePasswordToken);
                    // Called with true and two nulls; no rule or auth data is passed to the
                    // listener here.
                    loginListener.requestChangePassword(true, null, null);
                } else if (response.code() == 422) {
                    String message = Utils.getErrorMessage(response.errorBody());
                    // A rejected OTP goes to onVerifyOtpFailure, kept apart from the generic
                    // onFailure used for other errors.
                    loginListener.onVerifyOtpFailure(message);
                } else {
                    if (!Utils.isNetworkConnected(mContext)) {
                        loginListener.onFailure("No Internet Connectivity");
                    } else {
                        loginListener.onFailure("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!Utils.isNetworkConnected(mContext)) {
                    loginListener.onFailure("No Internet Connectivity");
                } else {
                    loginListener.onFailure("Something went wrong");
                }
            }
        };

        ApiClient.getInstance().verifyTerminalOtp(apiRequest, verifyTerminalOtpResponseCallback);
    }


    /**
     * Builds the online authorisation request for the card in transactionSession and sends it once
     * a location lookup returns. Values come from OnlineTransactionData, which works on the
     * session, and the ISO fields chosen depend on transactionType, the card network, cardType and
     * the fallback flag. The outcome arrives in callSendApiWithLoc, which counts down
     * countDownLatch.
     */
    public void doTransaction(CountDownLatch countDownLatch) {
        LogUtils.printLog("DoTransaction", "Initialize");
        // The start time is recorded before the request is built, and callSendApiWithLoc sets the
        // end time when the answer arrives.
        RaltevikPaymentConstants.getInstance().setStartTime(Utils.getCurrentTime());
        mTransactionListener.onTransactionStarted();
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.device_type = "pos_sdk";
        apiRequest.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        apiRequest.device_serial_no = transactionSession.device_serial_no;

        OnlineTransactionData onlineTransactionData = new OnlineTransactionData(transactionSession);
        apiRequest.masked_pan = onlineTransactionData.getMaskedPan();
        // Session amounts are held in hundredths: 12550 is sent as 125.5 and an other amount of
        // 500 as 5.0.
        apiRequest.amount = transactionSession.amount / 100.0;
        apiRequest.other_amount = transactionSession.otherAmount / 100.0;
        apiRequest.tid = onlineTransactionData.getTerminalId();
        apiRequest.card_type = Utils.getCardType(cardType);
        apiRequest.aid = onlineTransactionData.getAid();
        // The network is derived from the AID and stored on the session; the visa, master, rupay,
        // diners, upi and jcb comparisons below all depend on this value, and doReversal copies it
        // from the saved request.
        apiRequest.network = onlineTransactionData.getNetworkType(apiRequest.aid);
        transactionSession.network = apiRequest.network;
        apiRequest.is_pin_entered = transactionSession.isPinEntered;
        apiRequest.is_cvm_signature = transactionSession.isSignature;
        apiRequest.transaction_group = "pos";
        apiRequest.payment_method = "card";
        apiRequest.card_holder_name = onlineTransactionData.getCardHolderName();
        apiRequest.card_application_name = onlineTransactionData.getCardApplicationName();
        apiRequest.masked_bin = onlineTransactionData.getMaskedBin();

        // Balance, offline and mobile fields are sent only when the session has a positive
        // balance, an offline approval or a non-empty number.
        if (transactionSession.accountBalance > 0.0) {
            apiRequest.available_balance = transactionSession.accountBalance;
        }

        if (transactionSession.isOfflineApproved) {
            apiRequest.is_offline = true;
        }

        if (transactionSession.mobileNumber != null && !TextUtils.isEmpty(transactionSession.mobileNumber)) {
            apiRequest.mobile_number = transactionSession.mobileNumber;
        }

        // MICROATM and BALANCE_ENQUIRY go in the microatm group; every other type stays in pos.
        if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY || transactionType == RaltevikPaymentConstants.MICROATM) {
            apiRequest.transaction_group = "microatm";
        }

        // Utils.getTransactionType maps the static transactionType to the transaction_type text
        // sent to the host.
        apiRequest.transaction_type = Utils.getTransactionType(transactionType);
        apiRequest.is_card_fallback = transactionSession.isFallback;
        if (moneyAddSource == RaltevikPaymentConstants.MONEY_ADD_SOURCE_CARD) {
            apiRequest.money_add_source = "card";
        } else if (moneyAddSource == RaltevikPaymentConstants.MONEY_ADD_SOURCE_CASH) {
            apiRequest.money_add_source = "cash";
        }

        apiRequest.app_version = RaltevikPaymentConstants.getInstance().getAPP_VERSION();

        // IsoData is an inner class, so it is created through this request instance.
        apiRequest.iso_data = apiRequest.new IsoData();

        // The KSN goes in iso_data next to the encrypted PAN, track and PIN fields built from the
        // same session.
        apiRequest.iso_data.ksn = onlineTransactionData.getKSN();

        /* Field 2 - Encrypted Pan */
        apiRequest.iso_data.DE02 = onlineTransactionData.getEncryptedPAN();

        /* Field 4 - Amount */
        if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY) {
            // For a balance enquiry both the decimal amount and DE04 are forced to zero, DE04 as
            // twelve zeros; every other type sends the session amount in both.
            apiRequest.amount = 0.00;
            apiRequest.iso_data.DE04 = String.format("%012d", 0);
        } else {
            apiRequest.amount = transactionSession.amount / 100.0;
            apiRequest.iso_data.DE04 = onlineTransactionData.getAmount();
        }

        /* Field 3 - Processing Code */
        if (transactionType == RaltevikPaymentConstants.MICROATM) {
            // The processing code depends on transactionType, and for CASH_AT_POS and
            // PURCHASE_WITH_CASHBACK also on the network; any type not listed, such as a plain
            // purchase, gets 000000.
            apiRequest.iso_data.DE03 = "410000";
        } else if (transactionType == RaltevikPaymentConstants.CASH_AT_POS) {
            if (apiRequest.network.equals("master")) {
                apiRequest.iso_data.DE03 = "090000";
            } else {
                apiRequest.iso_data.DE03 = "010000";
            }
        } else if (transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK) {
            if (apiRequest.network.equals("visa")) {
                apiRequest.iso_data.DE03 = "000000";
            } else {
                apiRequest.iso_data.DE03 = "090000";
            }
        } else if (transactionType == RaltevikPaymentConstants.REFUND) {
            apiRequest.iso_data.DE03 = "200000";
        } else if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY) {
            apiRequest.iso_data.DE03 = "311000";
        } else if (transactionType == RaltevikPaymentConstants.MONEY_ADD) {
            apiRequest.iso_data.DE03 = "280000";
        } else if (transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
            apiRequest.iso_data.DE03 = "290000";
        } else if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC) {
            apiRequest.iso_data.DE03 = "510000";
        } else {
            apiRequest.iso_data.DE03 = "000000";
        }

        /* Field 18 - MCC */
        if (transactionType == RaltevikPaymentConstants.MICROATM || transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY) {
            // DE18 is only sent for MICROATM and BALANCE_ENQUIRY.
            apiRequest.iso_data.DE18 = "6012";
        }

        /* Field 11 - STAN */
        apiRequest.iso_data.DE11 = onlineTransactionData.getStan();

        /* Field 22 - POS Entry Mode */
        apiRequest.iso_data.DE22 = onlineTransactionData.getPosEntryMode();

        // Expiry (DE14) is only sent for the visa and master networks.
        if (apiRequest.network.equals("visa") || apiRequest.network.equals("master")) {
            apiRequest.iso_data.DE14 = onlineTransactionData.getExpiryDate();
        }

        /* Field 23 - Card Sequence Number */
        if (!transactionSession.isFallback) {
            // DE23 is left out of fallback transactions.
            apiRequest.iso_data.DE23 = onlineTransactionData.getCardSequenceNumber();
        }

        /* Field 35 - Encrypted Track2 Data */
        apiRequest.iso_data.DE35 = onlineTransactionData.getEncryptedTrack2Data();

        /* Field 40 - Service Code + Card Condition Code */
        apiRequest.iso_data.DE40 = onlineTransactionData.getServiceCodeCondition();

        /* Field 41 - Terminal Id */
        apiRequest.iso_data.DE41 = apiRequest.tid;

        /* Field 45 - Encrypted Track1 Data */
        if (cardType == RaltevikPaymentConstants.CARD_TYPE_MAG && transactionSession.track1 != null) {
            // Track 1 data is only sent for card type MAG, and only when the read produced a track
            // 1.
            apiRequest.iso_data.DE45 = onlineTransactionData.getEncryptedTrack1Data();
        }

        /* Field 48 - Transaction Category Code */
        if (transactionType == RaltevikPaymentConstants.MICROATM || transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY) {
            // DE48 has three sources: a fixed text for MICROATM and BALANCE_ENQUIRY whatever the
            // network, a fixed text plus a money-source suffix for rupay, diners, upi and jcb, and
            // OnlineTransactionData for master; visa and any other network send none.
            apiRequest.iso_data.DE48 = "051005ATM01";
        } else if (apiRequest.network.equals("rupay") || apiRequest.network.equals("diners") || apiRequest.network.equals("upi") || apiRequest.network.equals("jcb")) {
            apiRequest.iso_data.DE48 = "051005POS0107800205";
            // Only MONEY_ADD and BALANCE_UPDATE append a suffix; MONEY_ADD picks the cash suffix
            // only for MONEY_ADD_SOURCE_CASH and the card suffix for any other source.
            if (transactionType == RaltevikPaymentConstants.MONEY_ADD) {
                if (moneyAddSource == RaltevikPaymentConstants.MONEY_ADD_SOURCE_CASH) {
                    apiRequest.iso_data.DE48 += "082002020790040000";
                } else {
                    apiRequest.iso_data.DE48 += "082002010790040000";
                }
            } else if (transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
                apiRequest.iso_data.DE48 += "082002030790040000";
            }
        } else if (apiRequest.network.equals("master")) {
            apiRequest.iso_data.DE48 = onlineTransactionData.getTransactionCategoryCode();
        }

        if (transactionSession.pinBlockData != null) {
            LogUtils.printLog("DoTransaction : ", "PinEnteredStatus(" + transactionSession.isPinEntered + ")");
            // The PIN block is sent only when one exists and the session says a PIN was entered.
            if (transactionSession.isPinEntered) {
                apiRequest.iso_data.DE52 = onlineTransactionData.getEncryptedPinData();
            }
        }

        if (transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK
                || (transactionType == RaltevikPaymentConstants.CASH_AT_POS && apiRequest.network.equals("master"))) {
            // DE54 goes with every cashback purchase and with master cash-at-POS; getOtherAmount
            // is told to include the amount only for cash-at-POS.
            boolean isAmountRequired = transactionType == RaltevikPaymentConstants.CASH_AT_POS;

            /* Field 54 - Other Amount */
            apiRequest.iso_data.DE54 = onlineTransactionData.getOtherAmount(isAmountRequired);
        }

        if (cardType == RaltevikPaymentConstants.CARD_TYPE_IC || cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            /* Field 55 - Encrypted IC Data */
            apiRequest.iso_data.DE55 = onlineTransactionData.getEncryptedICData();
            // TVR and TSI are also sent at top level for IC and PICC cards, each only when
            // non-empty.
            String tvr = transactionSession.tvr;
            String tsi = transactionSession.tsi;
            if (tvr != null && !tvr.isEmpty()) {
                apiRequest.tvr = tvr;
            }

            if (tsi != null && !tsi.isEmpty()) {
                apiRequest.tsi = tsi;
            }
        }

        /* Field 60 - Terminal Specific info */
        if (!apiRequest.network.equals("master")) {
            // DE60 goes to every network except master.
            apiRequest.iso_data.DE60 = onlineTransactionData.getAdditionalPosData();
        }

        /* Field 61 - Additional POS Data */
        if (apiRequest.network.equals("visa") && transactionType != RaltevikPaymentConstants.MICROATM && transactionType != RaltevikPaymentConstants.BALANCE_ENQUIRY) {
            // Visa purchases with cashback send the other amount as twelve zero-padded digits (500
            // becomes 000000000500), visa cash-at-POS repeats DE04, and other visa types send no
            // DE61; any other network, and visa MICROATM or BALANCE_ENQUIRY, takes DE61 from
            // getAdditionalData when it is not null.
            if (transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK) {
                apiRequest.iso_data.DE61 = String.format("%012d", transactionSession.otherAmount);
                // The space-padded default-locale form is only logged; the request keeps the
                // zero-padded value set above.
                LogUtils.printLog("DoTransaction -> ", "TEST_LOCALE_DEFAULT (" + String.format(Locale.getDefault(), "%12d", transactionSession.otherAmount) + ")");
            } else if (transactionType == RaltevikPaymentConstants.CASH_AT_POS) {
                apiRequest.iso_data.DE61 = apiRequest.iso_data.DE04;
            }
        } else {
            String de61 = onlineTransactionData.getAdditionalData();
            if (de61 != null) {
                apiRequest.iso_data.DE61 = de61;
            }
        }

        // DE106 is the same fixed text in sale, reversal and void requests.
        apiRequest.iso_data.DE106 = "0.00=0.00";


        apiRequest = setCustomFields(apiRequest);
        // The finished request is kept on the session before sending because doReversal copies
        // DE04, DE11, DE22, DE23, DE40, DE54, the AID, the network and the money source from it.
        transactionSession.apiRequest = apiRequest;
        // The request is sent from inside the location callback. callSendApiWithLoc ignores the
        // location passed there and reads the one stored in RaltevikPaymentConstants.
        ApiRequest finalApiRequest = apiRequest;
        RaltevikPaymentConstants.getInstance().getLocation(location -> {
            callSendApiWithLoc(countDownLatch, finalApiRequest);
        });


    }

    /**
     * Copies each reference and custom field from RaltevikPaymentConstants only when it is
     * non-empty. Empty values stay unset on the request instead of being sent as "". It returns
     * the same request object it was given.
     */
    public ApiRequest setCustomFields(ApiRequest apiRequest) {

        // Two reference fields are renamed on the way, PAY_REQUEST_ID to payRequestId and
        // RECEIPT_ID to receipt_id, while CRN_U and the ten numbered custom fields keep their
        // names.
        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CRN_U)) {
            apiRequest.CRN_U = RaltevikPaymentConstants.getInstance().CRN_U;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().PAY_REQUEST_ID)) {
            apiRequest.payRequestId = RaltevikPaymentConstants.getInstance().PAY_REQUEST_ID;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().RECEIPT_ID)) {
            apiRequest.receipt_id = RaltevikPaymentConstants.getInstance().RECEIPT_ID;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD1)) {
            apiRequest.custom_field1 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD1;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD2)) {
            apiRequest.custom_field2 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD2;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD3)) {
            apiRequest.custom_field3 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD3;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD4)) {
            apiRequest.custom_field4 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD4;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD5)) {
            apiRequest.custom_field5 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD5;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD6)) {
            apiRequest.custom_field6 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD6;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD7)) {
            apiRequest.custom_field7 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD7;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD8)) {
            apiRequest.custom_field8 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD8;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD9)) {
            apiRequest.custom_field9 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD9;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD10)) {
            apiRequest.custom_field10 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD10;
        }

        return apiRequest;
    }

    /**
     * Applies the same rules as setCustomFields to a UpiRequest: each of the three reference
     * fields and ten custom fields is copied only when non-empty, and the given object is
     * returned. The two lists have to change together for card and UPI requests to carry the same
     * fields.
     */
    public UpiRequest setCustomFieldsUpiTransaction(UpiRequest request) {


        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CRN_U)) {
            request.CRN_U = RaltevikPaymentConstants.getInstance().CRN_U;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().PAY_REQUEST_ID)) {
            request.payRequestId = RaltevikPaymentConstants.getInstance().PAY_REQUEST_ID;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().RECEIPT_ID)) {
            request.receipt_id = RaltevikPaymentConstants.getInstance().RECEIPT_ID;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD1)) {
            request.custom_field1 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD1;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD2)) {
            request.custom_field2 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD2;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD3)) {
            request.custom_field3 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD3;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD4)) {
            request.custom_field4 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD4;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD5)) {
            request.custom_field5 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD5;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD6)) {
            request.custom_field6 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD6;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD7)) {
            request.custom_field7 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD7;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD8)) {
            request.custom_field8 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD8;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD9)) {
            request.custom_field9 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD9;
        }

        if (Utils.isStrNotEmpty(RaltevikPaymentConstants.getInstance().CUSTOM_FIELD10)) {
            request.custom_field10 = RaltevikPaymentConstants.getInstance().CUSTOM_FIELD10;
        }

        return request;
    }


    /**
     * Decrypts issuer scripts from a host DE55 into transactionSession.issuerScripts. The
     * decrypted bytes are read as ASCII, every character other than a letter or digit is removed,
     * and the first three characters are a prefix: 000 leaves issuerScripts unchanged, otherwise
     * everything after the prefix is stored, so 012ABCDEF stores ABCDEF.
     */
    public void decryptDE55(String de55) {
        byte[] data = KeyManager.getInstance().getDecryptedData(de55);
        String decryptedScripts = Utils.bytesToAscii(data, 0, data.length);
        decryptedScripts = decryptedScripts.replaceAll("[^a-zA-Z0-9]", "");

        // A cleaned text shorter than three characters makes substring throw.
        String strLen = decryptedScripts.substring(0, 3);
        if (!strLen.equals("000")) {
            transactionSession.issuerScripts = decryptedScripts.substring(3, decryptedScripts.length());
        }
    }

    /**
     * Sends a reversal for the current card transaction, rebuilt from the session and from the
     * request doTransaction saved in transactionSession.apiRequest; DE39 comes from
     * reversalResponseCode, which doComplete sets to 68 before calling here. Both a successful and
     * a failed reversal reach the listener as onTransactionFailure.
     */
    public void doReversal() {
        ApiRequest apiRequest = new ApiRequest();
        OnlineTransactionData onlineTransactionData = new OnlineTransactionData(transactionSession);
        apiRequest.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        apiRequest.device_serial_no = transactionSession.device_serial_no;
        apiRequest.masked_pan = onlineTransactionData.getMaskedPan();
        apiRequest.amount = transactionSession.amount / 100.0;
        apiRequest.tid = onlineTransactionData.getTerminalId();
        apiRequest.transaction_id = transactionSession.transactionId;
        apiRequest.card_type = Utils.getCardType(cardType);
        // These reads need transactionSession.apiRequest from doTransaction; without it they throw
        // before any request is sent.
        apiRequest.aid = transactionSession.apiRequest.aid;
        apiRequest.network = transactionSession.apiRequest.network;
        apiRequest.payment_method = "card";
        apiRequest.transaction_type = "reversal";
        apiRequest.transaction_group = "pos";
        apiRequest.masked_bin = onlineTransactionData.getMaskedBin();
        // Fallback is always sent as false for a reversal, whatever the sale request said.
        apiRequest.is_card_fallback = false;
        apiRequest.app_version = RaltevikPaymentConstants.getInstance().getAPP_VERSION();

        apiRequest.iso_data = apiRequest.new IsoData();

        //  Field 0 - KSN
        apiRequest.iso_data.ksn = onlineTransactionData.getKSN();

        // Field 2 - Encrypted PAN
        apiRequest.iso_data.DE02 = onlineTransactionData.getEncryptedPAN();
        if (transactionSession.mobileNumber != null && !TextUtils.isEmpty(transactionSession.mobileNumber)) {
            apiRequest.mobile_number = transactionSession.mobileNumber;
        }
        // The money source is only copied when the saved request had one.
        if (transactionSession.apiRequest.money_add_source != null && !TextUtils.isEmpty(transactionSession.apiRequest.money_add_source)) {
            apiRequest.money_add_source = transactionSession.apiRequest.money_add_source;
        }

        // Processing codes follow doTransaction for most types, but here PURCHASE_WITH_CASHBACK
        // always gets 090000 whatever the network, and BALANCE_ENQUIRY and BALANCE_ENQUIRY_NCMC
        // fall to 000000.
        if (transactionType == RaltevikPaymentConstants.CASH_AT_POS) {
            if (apiRequest.network.equals("master")) {
                apiRequest.iso_data.DE03 = "090000";
            } else {
                apiRequest.iso_data.DE03 = "010000";
            }

        } else if (transactionType == RaltevikPaymentConstants.MICROATM) {
            apiRequest.iso_data.DE03 = "410000";
        } else if (transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK) {
            apiRequest.iso_data.DE03 = "090000";
        } else if (transactionType == RaltevikPaymentConstants.REFUND) {
            apiRequest.iso_data.DE03 = "200000";
        } else if (transactionType == RaltevikPaymentConstants.MONEY_ADD) {
            apiRequest.iso_data.DE03 = "280000";
        } else if (transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
            apiRequest.iso_data.DE03 = "290000";
        } else {
            apiRequest.iso_data.DE03 = "000000";
        }

        // The approval code from the sale answer and the stored reversal code go in DE38 and DE39.
        apiRequest.iso_data.DE38 = transactionSession.approvalCode;
        apiRequest.iso_data.DE39 = transactionSession.reversalResponseCode;

        // Amount, STAN, entry mode, sequence number and service code are copied from the saved
        // sale request, so the reversal carries the same values.
        apiRequest.iso_data.DE04 = transactionSession.apiRequest.iso_data.DE04;

        apiRequest.iso_data.DE11 = transactionSession.apiRequest.iso_data.DE11;

        // Expiry comes from the session field, not from OnlineTransactionData as in the sale.
        apiRequest.iso_data.DE14 = transactionSession.expiryDate;

        apiRequest.iso_data.DE22 = transactionSession.apiRequest.iso_data.DE22;

        apiRequest.iso_data.DE23 = transactionSession.apiRequest.iso_data.DE23;

        apiRequest.iso_data.DE40 = transactionSession.apiRequest.iso_data.DE40;

        apiRequest.iso_data.DE41 = apiRequest.tid;

        if (transactionSession.apiRequest.iso_data.DE54 != null) {
            apiRequest.iso_data.DE54 = transactionSession.apiRequest.iso_data.DE54;
        }

        if (cardType == RaltevikPaymentConstants.CARD_TYPE_IC || cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            // IC and PICC cards send reversal-specific IC data built by OnlineTransactionData.
            apiRequest.iso_data.DE55 = onlineTransactionData.getEncryptedReversalICData();
        }

        String de61 = null;
        // DE61 is sent for every network except visa, and for visa only when the type is MICROATM,
        // in each case only when getAdditionalData gives a value.
        if (!apiRequest.network.equals("visa") || transactionType == RaltevikPaymentConstants.MICROATM) {
            de61 = onlineTransactionData.getAdditionalData();
            if (de61 != null) {
                apiRequest.iso_data.DE61 = de61;
            }
        }

        apiRequest.iso_data.DE106 = "0.00=0.00";

        apiRequest = setCustomFields(apiRequest);
        ApiRequest finalApiRequest = apiRequest;
        Callback<ApiResponse> apiResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse;
                apiResponse = response.body();
                // A 200 still reaches the listener as a failure, Transaction reversed, with the
                // host's id when present; the KSN is advanced only on this path.
                if (response.code() == 200) {
                    if (apiResponse.transaction_id != null) {
                        mTransactionListener.onTransactionFailure("Transaction reversed", apiResponse.transaction_id);
                    } else {
                        mTransactionListener.onTransactionFailure("Transaction reversed", "");
                    }
                    KeyManager.getInstance().increaseKSN();
                } else {
                    try {
                        JSONObject errorObject = new JSONObject(response.errorBody().string());
                        // The default description is set first; a message field overrides
                        // response_description because it is read later.
                        transactionSession.responseDescription = "Transaction was not successful and reversal failed";
                        if (errorObject.has("response_description")) {
                            transactionSession.responseDescription = errorObject.getString("response_description");
                        }
                        if (errorObject.has("message")) {
                            transactionSession.responseDescription = errorObject.getString("message");
                        }
                        System.out.println("response_description : " + transactionSession.responseDescription);
                        if (errorObject.has("transaction_id")) {
                            transactionSession.transactionId = errorObject.getString("transaction_id");
                            mTransactionListener.onTransactionFailure(transactionSession.responseDescription, transactionSession.transactionId);
                        } else {
                            mTransactionListener.onTransactionFailure(transactionSession.responseDescription, "");
                        }

                    } catch (Exception e) {
                        Timber.tag(ERROR_TRACE_TAG).e(e);
                        mTransactionListener.onTransactionFailure(transactionSession.responseDescription, "");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A transport failure passes its message and no id.
                mTransactionListener.onTransactionFailure(t.getMessage(), "");
            }
        };
        ApiClient.getInstance().doReversal(finalApiRequest, apiResponseCallback);
    }

    /**
     * Voids a stored transaction described by tranxResponse, mixing its saved values (id, AID,
     * network, group, auth code, amounts) with card data read through OnlineTransactionData from
     * the current session. Amounts in tranxResponse are decimal, so they are converted to
     * hundredths for DE04 and DE54. The request is sent from the location callback by
     * callVoidApiWithLoc.
     */
    public void doVoid(TransactionModel tranxResponse) {

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.device_serial_no = transactionSession.device_serial_no;
        // The session amount is overwritten with the stored amount cast to long before
        // OnlineTransactionData is built from the session.
        transactionSession.amount = (long) tranxResponse.amount;
        apiRequest.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        OnlineTransactionData onlineTransactionData = new OnlineTransactionData(transactionSession);
        apiRequest.masked_pan = onlineTransactionData.getMaskedPan();
        apiRequest.masked_bin = onlineTransactionData.getMaskedBin();
        // A cashback purchase is voided for the purchase and cash amounts together; every other
        // type uses amount alone.
        if (tranxResponse.transaction_type.equals("purchase_with_cashback")) {
            apiRequest.amount = tranxResponse.amount + tranxResponse.other_amount;
        } else {
            apiRequest.amount = tranxResponse.amount;
        }

        apiRequest.tid = onlineTransactionData.getTerminalId();
        // transaction_id names the stored transaction being voided, taken from its _id.
        apiRequest.transaction_id = tranxResponse._id;
        apiRequest.card_type = Utils.getCardType(cardType);
        apiRequest.aid = tranxResponse.aid;
        apiRequest.network = tranxResponse.network;
        apiRequest.payment_method = "card";
        apiRequest.transaction_type = "void";
        apiRequest.transaction_group = tranxResponse.transaction_group;
        apiRequest.is_card_fallback = false;
        apiRequest.app_version = RaltevikPaymentConstants.getInstance().getAPP_VERSION();
        if (transactionSession.mobileNumber != null && !TextUtils.isEmpty(transactionSession.mobileNumber)) {
            apiRequest.mobile_number = transactionSession.mobileNumber;
        }

        // The stored certificate is sent only when present.
        if (tranxResponse.transaction_certificate != null && !TextUtils.isEmpty(tranxResponse.transaction_certificate)) {
            apiRequest.transaction_certificate = tranxResponse.transaction_certificate;
        }
        apiRequest.iso_data = apiRequest.new IsoData();

        apiRequest.iso_data.ksn = onlineTransactionData.getKSN();

        apiRequest.iso_data.DE02 = onlineTransactionData.getEncryptedPAN();

        // DE03 comes from the stored transaction_type text for cash_at_pos, microatm,
        // purchase_with_cashback and refund, but from the static transactionType for MONEY_ADD and
        // BALANCE_UPDATE; anything else gets 000000.
        if (tranxResponse.transaction_type.equals("cash_at_pos") || tranxResponse.transaction_type.equals("microatm")) {
            if (apiRequest.network.equals("master")) {
                apiRequest.iso_data.DE03 = "090000";
            } else {
                apiRequest.iso_data.DE03 = "010000";
            }

        } else if (tranxResponse.transaction_type.equals("purchase_with_cashback")) {
            apiRequest.iso_data.DE03 = "090000";
        } else if (tranxResponse.transaction_type.equals("refund")) {
            apiRequest.iso_data.DE03 = "200000";
        } else if (transactionType == RaltevikPaymentConstants.MONEY_ADD) {
            apiRequest.iso_data.DE03 = "280000";
        } else if (transactionType == RaltevikPaymentConstants.BALANCE_UPDATE) {
            apiRequest.iso_data.DE03 = "290000";
        } else {
            apiRequest.iso_data.DE03 = "000000";
        }

        // Every void sends 17 in DE39 and the stored auth code in DE38.
        apiRequest.iso_data.DE39 = "17";

        apiRequest.iso_data.DE38 = tranxResponse.auth_code;
        // Decimal amounts are rounded to hundredths: 150.25 becomes 15025 and DE04 000000015025.
        // For a cashback purchase of 100.0 with 50.0 cash, DE04 is built from 15000 and DE54 ends
        // in 000000005000.
        int transactionAmount = (int) Math.round(tranxResponse.amount * 100);
        if (tranxResponse.transaction_type.equals("purchase_with_cashback")) {
            transactionAmount = (int) Math.round((tranxResponse.amount + tranxResponse.other_amount) * 100);
            apiRequest.iso_data.DE54 = "9090356D" + String.format("%012d", (int) Math.round(tranxResponse.other_amount * 100));
        }


        apiRequest.iso_data.DE04 = String.format("%012d", transactionAmount);
        apiRequest.iso_data.DE14 = onlineTransactionData.getExpiryDate();
        apiRequest.iso_data.DE22 = onlineTransactionData.getPosEntryMode();
        apiRequest.iso_data.DE23 = onlineTransactionData.getCardSequenceNumber();
        apiRequest.iso_data.DE40 = onlineTransactionData.getServiceCodeCondition();
        apiRequest.iso_data.DE41 = apiRequest.tid;
        // IC data is only sent when the stored transaction has script results, and it is built
        // from them.
        if (tranxResponse.script_results != null && !TextUtils.isEmpty(tranxResponse.script_results)) {
            apiRequest.iso_data.DE55 = onlineTransactionData.getEncryptedVoidICData(tranxResponse.script_results);
        }

        String de61 = onlineTransactionData.getAdditionalData();
        if (de61 != null) {
            apiRequest.iso_data.DE61 = de61;
        }

        apiRequest.iso_data.DE106 = "0.00=0.00";

        apiRequest = setCustomFields(apiRequest);
        System.out.println("VOID-AMOUNT : " + tranxResponse.amount);
        // void_amount holds the decimal text of the stored amount, for example 150.25, without any
        // cashback part.
        transactionSession.void_amount = String.valueOf(tranxResponse.amount);
        ApiRequest finalApiRequest = apiRequest;
        // As in doTransaction, the lookup's location argument is ignored; callVoidApiWithLoc reads
        // the stored location.
        RaltevikPaymentConstants.getInstance().getLocation(location -> callVoidApiWithLoc(finalApiRequest));

    }

    /**
     * Loads the transport key for the current environment and then runs KeyExchangeAsyncTask for
     * serial sn; the outcome reaches keyExchangeListener either at once when the key load fails,
     * or later from the task.
     */
    public void startKeyExchange(final KeyExchangeListener keyExchangeListener, String sn) {

        // Existing keys are removed first, so a failed TLK load leaves the terminal with none.
        KeyManager.getInstance().removeKeys();

        byte[] tlk;
        byte[] kcv;
        // The challenge string holds two hex parts separated by ==; the first is loaded as the TLK
        // and the second as its check value, taken from the production or UAT string according to
        // IS_PRODUCTION.
        if (RaltevikPaymentConstants.getInstance().IS_PRODUCTION) {
            tlk = Utils.hexString2Bytes(ChallengeClass.getProdChallengeCode().split("==")[0]);
            kcv = Utils.hexString2Bytes(ChallengeClass.getProdChallengeCode().split("==")[1]);
            Timber.tag(TAG).d("loading prod key");
        } else {
            tlk = Utils.hexString2Bytes(ChallengeClass.getUatChallengeCode().split("==")[0]);
            kcv = Utils.hexString2Bytes(ChallengeClass.getUatChallengeCode().split("==")[1]);
            Timber.tag(TAG).d(TAG, "loading uat key");
        }
        boolean status = KeyManager.getInstance().loadTlk(tlk, kcv);
        if (status) {
            Timber.tag(TAG).d(TAG, "TLK loaded Successfully");

            KeyExchangeAsyncTask keyExchangeAsyncTask = new KeyExchangeAsyncTask(sn, new KeyExchangeListener() {
                @Override
                public void onSuccess() {
                    keyExchangeListener.onSuccess();
                }

                @Override
                public void onFailure(String message) {
                    keyExchangeListener.onFailure(message);
                }
            });

            // The task runs asynchronously, so this method returns before the exchange finishes.
            keyExchangeAsyncTask.execute();
        } else {
            Timber.tag(TAG).d(TAG, "TLK loading failed");
            keyExchangeListener.onFailure("TLK loading failed");
        }
    }

    /**
     * Stores login results in TerminalParameters, taking terminal data from the first entry of
     * terminals only; an empty list makes get(0) throw. The token is saved first, before any
     * terminal field is read.
     */
    public void setTerminalParameters(String loginToken, ApiResponse apiResponse) {
        TerminalParameters.getInstance().setLoginToken(loginToken);
        TerminalParameters.getInstance().setTid(apiResponse.terminals.get(0).tid);
        TerminalParameters.getInstance().setMid(apiResponse.terminals.get(0).mid);

        TerminalParameters.getInstance().setFirstTimeLogin(apiResponse.is_first_login);
        TerminalParameters.getInstance().setKeyExchangeCompleted(apiResponse.terminals.get(0).is_key_exchange_completed);
        System.out.println("KEY-STATUS:" + apiResponse.terminals.get(0).is_key_exchange_completed);
        TerminalParameters.getInstance().setMerchantName(apiResponse.merchant_name);
        TerminalParameters.getInstance().setMerchantTcc(apiResponse.merchant_mcc);
        TerminalParameters.getInstance().setAepsKeyExchangeCompleted(apiResponse.terminals.get(0).is_aeps_key_exchange_completed);
        System.out.println("AEPS-KEY-STATUS:" + apiResponse.terminals.get(0).is_aeps_key_exchange_completed);
        // Transaction sets are only replaced when the host sends them; otherwise the stored value
        // stays.
        if (apiResponse.terminals.get(0).txn_sets != null) {
            TerminalParameters.getInstance().setTerminalTxnSets(apiResponse.terminals.get(0).txn_sets);
        }
        // A failure while storing the IIN file is logged and swallowed, so newLogin still goes on
        // to onSuccess.
        try {
            if (apiResponse.terminals.get(0).IINFile != null) {
                System.out.println("IIN_FILE_INIT_ : " + apiResponse.terminals.get(0).IINFile.size());
                TerminalParameters.getInstance().setIINSets(apiResponse.terminals.get(0).IINFile);
            }
        } catch (Exception e) {
            Timber.tag(ERROR_TRACE_TAG).e(e);
        }
    }


    public void logout() {
        // Delegates to TerminalParameters.clearAll; nothing else on this instance is reset.
        TerminalParameters.getInstance().clearAll();
    }

    /**
     * The source argument is not read; the platform Build.SERIAL value is returned for every
     * source.
     */
    public String getDeviceSerialNumber(int deviceSerialNoSource) {

        return Build.SERIAL;
    }

    /**
     * Reads the static field, so every instance returns the same value.
     */
    public int getTransactionType() {
        return transactionType;
    }


    /**
     * Runs AepsKeyExchangeAsyncTask for serial sn and passes its result through; unlike
     * startKeyExchange it removes no keys and loads no TLK first.
     */
    public void startAepsKeyExchange(final KeyExchangeListener keyExchangeListener, String sn) {
        AepsKeyExchangeAsyncTask keyExchangeAsyncTask = new AepsKeyExchangeAsyncTask(sn, new KeyExchangeListener() {
            @Override
            public void onSuccess() {
                keyExchangeListener.onSuccess();
            }

            @Override
            public void onFailure(String message) {
                keyExchangeListener.onFailure(message);
            }
        });

        keyExchangeAsyncTask.execute();
    }


    /**
     * Asks whether the merchant has passed AEPS two-factor authentication for the stored TID and
     * records whether the Aadhaar number must be sent; authStatus gets true only when a 200
     * reports aeps_twofactorauth, and false on every error path.
     */
    public void doCheckMerchantAuthStatus(CommonPaymentActivity.MerchantAuthStatusInterface authStatusInterface) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.tid = TerminalParameters.getInstance().getTid();

        Callback<ApiResponse> authStatusResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse;
                apiResponse = response.body();
                if (response.code() == 200) {
                    System.out.println("doCheckMerchantAuthStatus: " + apiResponse.aeps_twofactorauth);
                    // When two-factor authentication is already done the Aadhaar requirement is
                    // cleared; otherwise the host's is_aadhar_required is stored, and
                    // doAepsMerchantAuthTransaction reads it to decide whether DE02 is sent.
                    if (apiResponse.aeps_twofactorauth) {
                        RaltevikPaymentConstants.getInstance().setMerchantAadharRequiredStatus(false);
                    } else {
                        RaltevikPaymentConstants.getInstance().setMerchantAadharRequiredStatus(apiResponse.is_aadhar_required);
                    }
                    authStatusInterface.authStatus(apiResponse.aeps_twofactorauth);
                } else if (response.code() == 422) {
                    try {
                        String errMsg = "";
                        JSONObject object = new JSONObject(response.errorBody().string());
                        // A key_exchange_required flag is reported to the card listener,
                        // mTransactionListener, and authStatus still receives false.
                        if (object.has("key_exchange_required")) {
                            mTransactionListener.keyExchangeRequired();
                        } else {
                            if (object.has("response_description")) {
                                errMsg = object.getString("response_description");
                            } else if (object.has("message")) {
                                errMsg = object.getString("message");
                            }
                            System.out.println("errMsg: " + errMsg);
                        }
                        authStatusInterface.authStatus(false);
                    } catch (Exception e) {
                        Timber.tag(ERROR_TRACE_TAG).e(e);
                        authStatusInterface.authStatus(false);
                    }
                } else {
                    System.out.println("error_code : " + response.code());
                    authStatusInterface.authStatus(false);
                }

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                System.out.println("OnFailed: " + t.getMessage());
                authStatusInterface.authStatus(false);
            }
        };
        // The login token is passed explicitly with this request.
        ApiClient.getInstance().aepsCheckAuth(apiRequest, authStatusResponseCallback, TerminalParameters.getInstance().getLoginToken());
    }

    /**
     * Sends the AEPS merchant authentication: the request is built from the terminal id, the
     * Aadhaar flag and TransactionAmountParameters, and sent from the location callback by
     * callAepsMerchantAuthApiWithLoc, whose success stores the auth reference that cash withdrawal
     * later sends.
     */
    public void doAepsMerchantAuthTransaction(CountDownLatch countDownLatch, String stanValue, AepsTransactionListener mAepsTransactionListener) {
        Timber.i("Init-doAepsTransaction");
        this.mAepsTransactionListener = mAepsTransactionListener;
        // OnlineTransactionData is built from the session that exists before the next line
        // replaces it, and getTerminalId below reads through that object.
        OnlineTransactionData onlineTransactionData = new OnlineTransactionData(transactionSession);
        transactionSession = new TransactionSession();

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.app_version = "4.0.20";
        apiRequest.payment_method = "biometric";
        apiRequest.tid = onlineTransactionData.getTerminalId();
        apiRequest.transaction_group = "aeps";
        apiRequest.BankName = TransactionAmountParameters.getInstance().getBankIIN();
        apiRequest.iso_data = apiRequest.new IsoData();
        // Message type 0800 here, against 0200 in doAepsTransaction and doAepsReversal.
        apiRequest.iso_data.DE0 = "0800";

        // The encrypted Aadhaar number is only sent when doCheckMerchantAuthStatus recorded that
        // it is required.
        if (RaltevikPaymentConstants.getInstance().getMerchantAadharRequiredStatus()) {
            apiRequest.iso_data.DE02 = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
        }

        // DE03 is only set when the shared transaction type is AEPS_AUTHENTICATION.
        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
            apiRequest.iso_data.DE03 = "100000";
        }

        // Date and time fields come from the device clock at build time; DE111 carries the
        // caller's STAN value.
        apiRequest.iso_data.DE07 = Tools.getCurrentDateAndTime();
        apiRequest.iso_data.DE12 = Tools.getCurrentTime();
        apiRequest.iso_data.DE13 = Tools.getCurrentDate();
        apiRequest.iso_data.DE22 = "019";
        apiRequest.iso_data.DE25 = "05";
        apiRequest.iso_data.DE49 = "356";
        apiRequest.iso_data.DE111 = stanValue;

        apiRequest = setCustomFields(apiRequest);
        ApiRequest finalApiRequest = apiRequest;
        RaltevikPaymentConstants.getInstance().getLocation(new RaltevikPaymentConstants.LocationInterface() {
            @Override
            public void onLocation(Location location) {
                callAepsMerchantAuthApiWithLoc(countDownLatch, finalApiRequest);
            }
        });


    }

    /**
     * Builds and sends an AEPS request for the type PaymentManager reports: purchase, mini
     * statement, balance enquiry, cash withdrawal, cash deposit or fund transfer. It starts a new
     * session, fills identity and amount fields from TransactionAmountParameters, and leaves the
     * answer to callAepsSendApiWithLoc, which counts down countDownLatch.
     */
    public void doAepsTransaction(CountDownLatch countDownLatch, String stanValue, AepsTransactionListener mAepsTransactionListener) {
        System.out.println("doAepsTransaction : INIT");
        RaltevikPaymentConstants.getInstance().setStartTime(Utils.getCurrentTime());
        this.mAepsTransactionListener = mAepsTransactionListener;
        // A fresh session means ids and balances of any earlier transaction are dropped before
        // this request is built.
        transactionSession = new TransactionSession();

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.device_type = "pos_sdk";
        apiRequest.app_version = RaltevikPaymentConstants.getInstance().getAPP_VERSION();
        apiRequest.payment_method = "biometric";
        apiRequest.tid = TerminalParameters.getInstance().getTid();
        apiRequest.transaction_group = "aeps";
        apiRequest.network = "aeps";
        apiRequest.BankName = TransactionAmountParameters.getInstance().getBankIIN();

        // An ID type of UID sends the masked and hashed number with an empty virtualID; any other
        // type sends the number as virtualID, untrimmed, with empty masked and hashed fields.
        if (TransactionAmountParameters.getInstance().getAadhaarIdType().equals("UID")) {
            apiRequest.masked_aadhar = Utils.getMaskedAadhaar(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
            apiRequest.hashed_aadhar = Utils.getHashedAadhaar(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
            apiRequest.virtualID = "";
        } else {
            apiRequest.masked_aadhar = "";
            apiRequest.hashed_aadhar = "";
            apiRequest.virtualID = TransactionAmountParameters.getInstance().getAadhaarNumber();
        }


        // Name and mobile are sent only when non-empty; both getters must return non-null, because
        // isEmpty is called on them.
        if (!TransactionAmountParameters.getInstance().getCardHolderName().isEmpty()) {
            apiRequest.card_holder_name = TransactionAmountParameters.getInstance().getCardHolderName();
        }


        if (!TransactionAmountParameters.getInstance().getMobileNumber().isEmpty()) {
            apiRequest.mobile_number = TransactionAmountParameters.getInstance().getMobileNumber();
        }

        apiRequest.iso_data = apiRequest.new IsoData();
        apiRequest.iso_data.DE0 = "0200";

        // DE02 carries the trimmed number, AES-encrypted by Utils.getAESEncryptedData, for either
        // ID type.
        if (TransactionAmountParameters.getInstance().getAadhaarIdType().equals("UID")) {
            apiRequest.iso_data.DE02 = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
        } else {
            apiRequest.iso_data.DE02 = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
        }

        // Each type sets its own DE03, transaction_type and amounts; amounts come from
        // getTransactionGlobalAmount and DE04 from Tools.amountFormatConvert, while mini statement
        // and balance enquiry send zero.
        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_PURCHASE) {

            apiRequest.iso_data.DE03 = "510000";

            apiRequest.transaction_type = "sales";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_MINI_STATEMENT) {

            apiRequest.iso_data.DE03 = "910000";

            apiRequest.transaction_type = "mini_statement";
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(0.0);
            apiRequest.amount = 0.0;
            apiRequest.other_amount = 0.0;
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY) {
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(0.0);
            apiRequest.transaction_type = "balance_enquiry";
            apiRequest.amount = 0.0;
            apiRequest.other_amount = 0.0;

        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL) {

            apiRequest.iso_data.DE03 = "170000";

            apiRequest.transaction_type = "cash_withdrawal";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);

            // Cash withdrawal sends the auth reference that callAepsMerchantAuthApiWithLoc stored
            // after a successful merchant authentication.
            apiRequest.auth_reference_no = TerminalParameters.getInstance().getMerchantAuthRRN();
            System.out.println("AuthReferenceNo:" + TerminalParameters.getInstance().getMerchantAuthRRN());
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_DEPOSIT) {

            apiRequest.iso_data.DE03 = "170000";

            apiRequest.transaction_type = "cash_deposit";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);

        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_FUND_TRANSFER) {

            apiRequest.iso_data.DE03 = "170000";

            apiRequest.transaction_type = "fund_transfer";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
            apiRequest.beneficiary_name = TransactionAmountParameters.getInstance().getBeneficiaryName();
            apiRequest.beneficiary_bank_name = TransactionAmountParameters.getInstance().getBeneficiaryBankName();
            // The beneficiary value is the bank IIN, a 0 and the beneficiary Aadhaar number joined
            // and then encrypted.
            apiRequest.beneficiary_aadhaar_number = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getBeneficiaryIIN() + "0" + TransactionAmountParameters.getInstance().getBeneficiaryAadhaarNumber());

        }

        apiRequest.iso_data.DE07 = Tools.getCurrentDateAndTime();
        apiRequest.iso_data.DE12 = Tools.getCurrentTime();
        apiRequest.iso_data.DE13 = Tools.getCurrentDate();
        apiRequest.iso_data.DE22 = "019";
        apiRequest.iso_data.DE25 = "05";
        // Unlike the merchant authentication request, DE41 carries the TID here.
        apiRequest.iso_data.DE41 = apiRequest.tid;
        apiRequest.iso_data.DE49 = "356";
        apiRequest.iso_data.DE111 = stanValue;



        apiRequest = setCustomFields(apiRequest);
        ApiRequest finalApiRequest = apiRequest;
        RaltevikPaymentConstants.getInstance().getLocation(new RaltevikPaymentConstants.LocationInterface() {
            @Override
            public void onLocation(Location location) {
                callAepsSendApiWithLoc(countDownLatch, finalApiRequest);
            }

        });


    }

    /**
     * Confirms an approved AEPS transaction by its session id; any 200 counts as success, whatever
     * the body. Retries follow doComplete: up to limit requests, then doAepsStatusCheck(5), or
     * doAepsReversal with code 68 only when it was started with reverseFlag true and a limit of 0
     * or 1.
     */
    public void doAepsComplete(final int limit, final boolean reverseFlag) {
        System.out.println("doAepsComplete-init");

        final int[] counter = {limit};
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.transaction_id = transactionSession.transactionId;
        apiRequest.transaction_group = "aeps";

        Callback<ApiResponse> apiResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.code() == 200) {
                    resetCounter();
                    successAepsTransaction();
                } else if (response.code() == 422) {
                    // A 422 is final and reports the failure with no retry.
                    resetCounter();
                    failAepsTransaction(apiRequest.transaction_id);
                } else {
                    retry();
                }
            }

            private void resetCounter() {
                counter[0] = 0;
            }

            private void retry() {
                Timber.i(TAG + "retry: retrying " + counter[0]);

                if (counter[0] == 0) {
                    if (!reverseFlag) {
                        doAepsStatusCheck(5);
                    } else {
                        transactionSession.reversalResponseCode = "68";
                        doAepsReversal();
                    }
                } else {
                    counter[0] -= 1;
                    if (counter[0] > 0) {
                        // Retries pass reverseFlag false, as in doComplete.
                        doAepsComplete(counter[0], false);
                    } else {
                        if (!reverseFlag) {
                            doAepsStatusCheck(5);
                        } else {
                            transactionSession.reversalResponseCode = "68";
                            doAepsReversal();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                retry();
            }
        };


        // Uses the same doComplete endpoint as the card flow, with only the id and group filled
        // in.
        ApiClient.getInstance().doComplete(apiRequest, apiResponseCallback);


    }

    /**
     * AEPS counterpart of doStatusCheck with the same five-request limit, reporting through
     * mAepsTransactionListener.
     */
    private void doAepsStatusCheck(final int limit) {
        // The device serial here is Build.SERIAL through getDeviceSerialNumber, not the session's
        // device_serial_no used by the card check.
        String deviceSerialNumber = getDeviceSerialNumber(3);
        String imeiNumber = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);
        final int[] counter = {limit};
        // The id is captured once, so this request's callback reports the id the session held when
        // the check started.
        final String transactionId = transactionSession.transactionId;

        Callback<TransactionModel> apiResponseCallback = new Callback<TransactionModel>() {
            @Override
            public void onResponse(Call<TransactionModel> call, Response<TransactionModel> response) {
                if (response.code() == 200 && response.body() != null) {
                    TransactionModel apiResponse = response.body();
                    // Success requires response_code "00", not reversed, and status "success". A
                    // null is_reversed counts as not reversed.
                    if (apiResponse.response_code.equalsIgnoreCase("00") && !Boolean.TRUE.equals(apiResponse.is_reversed) && apiResponse.status.equalsIgnoreCase("success")) {
                        resetCounter();
                        successAepsTransaction();
                    } else if (apiResponse.response_code.equalsIgnoreCase("00") && !apiResponse.status.equalsIgnoreCase("failed") && !Boolean.TRUE.equals(apiResponse.is_reversed)) {
                        // A pending record with 00 gets one completion with reverseFlag true,
                        // which leads to doAepsReversal if that attempt also fails.
                        if (apiResponse.status.equalsIgnoreCase("pending") && apiResponse.response_code.equalsIgnoreCase("00")) {
                            doAepsComplete(1, true);
                        }
                    } else {
                        resetCounter();
                        // A code other than 00, a failed status or a reversed record goes through
                        // failAepsTransaction with the captured id.
                        failAepsTransaction(transactionId);
                    }
                } else if (response.code() == 422 || response.code() == 200) {
                    // A 422, or a 200 without a body, ends the check as a failure.
                    resetCounter();
                    Timber.i("%s onResponse: flag as failure", TAG);
                    failAepsTransaction(transactionId);
                } else {
                    retry();
                }
            }

            private void retry() {
                Timber.i(TAG + "retry: retrying " + counter[0]);

                if (counter[0] == 0) {
                    doAepsStatusCheck(5);
                } else {
                    counter[0] -= 1;
                    if (counter[0] > 0) {
                        // Same count as doStatusCheck: starting at 5, five requests are made
                        // before transactionFailed is called.
                        doAepsStatusCheck(counter[0]);
                    } else {
                        Timber.i(TAG + "retry: scenario");
                        mAepsTransactionListener.transactionFailed("Transaction failed", transactionId);
                    }
                }
            }

            private void resetCounter() {
                counter[0] = 0;
                Timber.i(TAG + "resetCounter: resettingCounter = 0");
            }

            @Override
            public void onFailure(Call<TransactionModel> call, Throwable t) {
                Timber.i(TAG + "onResponse: doStatusCheckfailed");
                retry();
            }
        };

        ApiClient.getInstance().doStatusCheck(transactionId, deviceSerialNumber, imeiNumber, apiResponseCallback);
    }

    /**
     * Sends a reversal for the current AEPS transaction, rebuilding the identity and amount fields
     * from TransactionAmountParameters as doAepsTransaction does and adding the session id,
     * approval code and reversal code. Every outcome reaches the listener through
     * transactionFailed.
     */
    public void doAepsReversal() {
        System.out.println("doAepsReversal: INIT");
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.app_version = RaltevikPaymentConstants.getInstance().getAPP_VERSION();
        apiRequest.payment_method = "biometric";
        apiRequest.tid = TerminalParameters.getInstance().getTid();
        apiRequest.transaction_group = "aeps";
        apiRequest.network = "aeps";
        apiRequest.BankName = TransactionAmountParameters.getInstance().getBankIIN();

        if (TransactionAmountParameters.getInstance().getAadhaarIdType().equals("UID")) {
            apiRequest.masked_aadhar = Utils.getMaskedAadhaar(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
            apiRequest.hashed_aadhar = Utils.getHashedAadhaar(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
            apiRequest.virtualID = "";
        } else {
            apiRequest.masked_aadhar = "";
            apiRequest.hashed_aadhar = "";
            apiRequest.virtualID = TransactionAmountParameters.getInstance().getAadhaarNumber();
        }
        if (!TransactionAmountParameters.getInstance().getCardHolderName().isEmpty()) {
            apiRequest.card_holder_name = TransactionAmountParameters.getInstance().getCardHolderName();
        }
        if (!TransactionAmountParameters.getInstance().getMobileNumber().isEmpty()) {
            apiRequest.mobile_number = TransactionAmountParameters.getInstance().getMobileNumber();
        }

        apiRequest.iso_data = apiRequest.new IsoData();
        apiRequest.iso_data.DE0 = "0200";
        if (TransactionAmountParameters.getInstance().getAadhaarIdType().equals("UID")) {
            apiRequest.iso_data.DE02 = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
        } else {
            apiRequest.iso_data.DE02 = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getAadhaarNumber().trim());
        }
        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_PURCHASE) {
            apiRequest.iso_data.DE03 = "510000";
            apiRequest.transaction_type = "purchase";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_MINI_STATEMENT) {
            apiRequest.iso_data.DE03 = "910000";
            apiRequest.transaction_type = "mini_statement";
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(0.0);
            apiRequest.amount = 0.0;
            apiRequest.other_amount = 0.0;
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY) {
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(0.0);
            apiRequest.transaction_type = "balance_enquiry";
            apiRequest.amount = 0.0;
            apiRequest.other_amount = 0.0;
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL) {
            apiRequest.iso_data.DE03 = "170000";
            apiRequest.transaction_type = "cash_withdrawal";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_DEPOSIT) {
            apiRequest.iso_data.DE03 = "170000";
            apiRequest.transaction_type = "cash_deposit";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
        } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_FUND_TRANSFER) {
            apiRequest.iso_data.DE03 = "170000";
            apiRequest.transaction_type = "fund_transfer";
            apiRequest.amount = TransactionAmountParameters.getInstance().getTransactionGlobalAmount();
            apiRequest.other_amount = 0.0;
            apiRequest.iso_data.DE04 = Tools.amountFormatConvert(apiRequest.amount);
            apiRequest.beneficiary_name = TransactionAmountParameters.getInstance().getBeneficiaryName();
            apiRequest.beneficiary_bank_name = TransactionAmountParameters.getInstance().getBeneficiaryBankName();
            apiRequest.beneficiary_aadhaar_number = Utils.getAESEncryptedData(TransactionAmountParameters.getInstance().getBeneficiaryIIN() + "0" + TransactionAmountParameters.getInstance().getBeneficiaryAadhaarNumber());
        }
        apiRequest.iso_data.DE07 = Tools.getCurrentDateAndTime();
        apiRequest.iso_data.DE12 = Tools.getCurrentTime();
        apiRequest.iso_data.DE13 = Tools.getCurrentDate();
        apiRequest.iso_data.DE22 = "019";
        apiRequest.iso_data.DE25 = "05";
        apiRequest.iso_data.DE49 = "356";
        apiRequest.transaction_id = transactionSession.transactionId;
        // The per-type transaction_type chosen above is replaced here, so only the DE03, DE04 and
        // amount values from those branches reach the request.
        apiRequest.transaction_type = "reversal";
        // DE38 and DE39 take the session's approval code and the reversal code set before the
        // call.
        apiRequest.iso_data.DE38 = transactionSession.approvalCode;
        apiRequest.iso_data.DE39 = transactionSession.reversalResponseCode;

        apiRequest = setCustomFields(apiRequest);
        Callback<ApiResponse> apiResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse;
                apiResponse = response.body();
                if (response.code() == 200) {
                    if (apiResponse.transaction_id != null) {
                        mAepsTransactionListener.transactionFailed("Transaction reversed", apiResponse.transaction_id);
                    } else {
                        mAepsTransactionListener.transactionFailed("Transaction reversed", apiResponse.transaction_id);
                    }
                    // Only a 200 advances the KSN.
                    KeyManager.getInstance().increaseKSN();

                } else {
                    // On any other status the body is checked for null before its id is read.
                    if (apiResponse != null && apiResponse.transaction_id != null) {
                        mAepsTransactionListener.transactionFailed("Transaction was not successful and reversal failed", apiResponse.transaction_id);
                    } else {
                        mAepsTransactionListener.transactionFailed("Transaction was not successful and reversal failed", "");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                mAepsTransactionListener.transactionFailed(t.getMessage(), "");
            }
        };
        ApiClient.getInstance().doReversal(apiRequest, apiResponseCallback);
    }

    /**
     * Publishes the session id, then reports either the balance for AEPS_BALANCE_ENQUIRY or a
     * plain success.
     */
    private void successAepsTransaction() {
        RaltevikPaymentConstants.getInstance().setTransactionId(transactionSession.transactionId);
        if (transactionType == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY) {
            showAepsAccountBalance();
        } else {
            mAepsTransactionListener.transactionSuccess(transactionSession.getResultData(), "Transaction Success");
        }
    }

    public void showAepsAccountBalance() {
        // The balance becomes the message through string concatenation, so 250.75 gives 250.75 and
        // 1000 gives 1000.0, with no currency formatting or sign.
        mAepsTransactionListener.transactionSuccess(transactionSession.getResultData(),
                "" + transactionSession.accountBalance);
    }

    private void failAepsTransaction(String transactionId) {
        // Every AEPS completion or status-check failure goes through here with the same fixed
        // message and the given id.
        mAepsTransactionListener.transactionFailed("Authentication Not required", transactionId);
    }


    /**
     * Downloads the batch summary report into detailedReport for printChargeSlipHelper to print.
     * The result is reported only through downloadStatus. When isUpdateSdk is true, the parameters
     * are reinitialised with the given context, token and environment before the request is
     * issued.
     */
    public void printBatchReport(Context mContext, String batch_id, String inputDate, String token, boolean isProd, boolean isUpdateSdk, PrinterStatusInterface printerStatusInterface) {
        // The token is logged only as present or absent, never its value.
        System.out.println("SDK-LOGIN-SUMMARY-TOKEN : " + (token == null ? "null" : "****"));
        // The report is reset before the request, so a print started before the answer finds an
        // empty report.
        detailedReport = new ChargeSlipDetailedReport();

        Map<String, Object> map = new HashMap<>();
        // The batch id and date text are sent as batchId and reportQuery.
        map.put("batchId", batch_id);
        map.put("reportQuery", inputDate);

        Callback<ChargeSlipDetailedReport> callback = new Callback<ChargeSlipDetailedReport>() {
            @Override
            public void onResponse(Call<ChargeSlipDetailedReport> call, Response<ChargeSlipDetailedReport> response) {
                if (response.code() == 200) {
                    // A 200 stores the body even when it is null; every other outcome stores null.
                    detailedReport = response.body();
                    printMsg("BatchPrint => success");
                    printerStatusInterface.downloadStatus(true);
                } else {
                    detailedReport = null;
                    printMsg("BatchPrint => failed");
                    printerStatusInterface.downloadStatus(false);
                }
            }

            @Override
            public void onFailure(Call<ChargeSlipDetailedReport> call, Throwable t) {
                t.printStackTrace();
                detailedReport = null;
                printerStatusInterface.downloadStatus(false);
            }
        };
        // With isUpdateSdk the parameters, login token and environment are set from the arguments
        // and the printer is initialised before the request.
        if (isUpdateSdk) {
            TerminalParameters.getInstance().init(mContext);
            TerminalParameters.getInstance().setLoginToken(token);
            RaltevikPaymentConstants.getInstance().setIsProduction(isProd);
            if (ApiClient.getInstance() == null) {
                PrinterManager.init(mContext);
                ApiClient.getInstance().getSummaryReport(callback, map);
            } else {
                // Exceptions from printer setup or from starting the request are reported as a
                // failed download.
                try {
                    PrinterManager.init(mContext);
                    ApiClient.getInstance().getSummaryReport(callback, map);
                } catch (Exception e) {
                    Timber.tag(ERROR_TRACE_TAG).e(e);
                    System.out.println(e.getMessage());
                    printerStatusInterface.downloadStatus(false);
                }
            }

        } else {
            ApiClient.getInstance().getSummaryReport(callback, map);
        }
    }

    private void printMsg(String msg) {
        // Prints to standard output with a fixed prefix.
        System.out.println("log |  " + msg);
    }


    /**
     * Downloads the detailed EOD report for the given TID and date into detailedReport. When
     * isUpdateSdk is set, it reinitialises the parameters first, like printBatchReport.
     */
    public void printEodReport(Context mContext, String inputDate, String tid, String token, boolean isProd, boolean isUpdateSdk, PrinterStatusInterface printerStatusInterface) {
        detailedReport = new ChargeSlipDetailedReport();
        System.out.println("SDK-LOGIN-EOD-TOKEN : " + (token == null ? "null" : "****"));
        Map<String, Object> map = new HashMap<>();
        // The date and TID are sent as from_date and tId.
        map.put("from_date", inputDate);
        map.put("tId", tid);

        Callback<ChargeSlipDetailedReport> callback = new Callback<ChargeSlipDetailedReport>() {
            @Override
            public void onResponse(Call<ChargeSlipDetailedReport> call, Response<ChargeSlipDetailedReport> response) {
                if (response.code() == 200) {
                    detailedReport = response.body();
                    printMsg("EodPrint => success");
                    printerStatusInterface.downloadStatus(true);
                } else {
                    detailedReport = null;
                    printMsg("EodPrint => failed");
                    printerStatusInterface.downloadStatus(false);
                }
            }

            @Override
            public void onFailure(Call<ChargeSlipDetailedReport> call, Throwable t) {
                t.printStackTrace();
                detailedReport = null;
                printerStatusInterface.downloadStatus(false);
            }
        };
        // Same setup as printBatchReport, except that here the environment is set before the
        // token.
        if (isUpdateSdk) {
            TerminalParameters.getInstance().init(mContext);
            RaltevikPaymentConstants.getInstance().setIsProduction(isProd);
            TerminalParameters.getInstance().setLoginToken(token);
            if (ApiClient.getInstance() == null) {
                PrinterManager.init(mContext);
                ApiClient.getInstance().getDetailedReport(callback, map);
            } else {
                try {
                    PrinterManager.init(mContext);
                    ApiClient.getInstance().getDetailedReport(callback, map);
                } catch (Exception e) {
                    Timber.tag(ERROR_TRACE_TAG).e(e);
                    System.out.println(e.getMessage());
                    printerStatusInterface.downloadStatus(false);
                }
            }

        } else {
            ApiClient.getInstance().getDetailedReport(callback, map);
        }
    }

    /**
     * Asks PrinterManager whether the printer can print; on false it also shows the paper warning,
     * so it must run where a dialog can be shown and after setCurrentActivity.
     */
    public boolean checkPrinterStatus() {
        boolean ret;

        if (PrinterManager.getInstance().checkPrinterStatus()) {
            ret = true;
        } else {
            warnPaperError();
            ret = false;
        }

        return ret;
    }

    private void warnPaperError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        // The dialog cannot be cancelled by the user; only its Close button dismisses it.
        builder.setCancelable(false).setMessage("Please check paper!")
                .setIcon(R.drawable.icon_printer)
                .setPositiveButton("Close", (dialog, id) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Downloads the charge slip for a UPI transaction, stores it in chargeSlipResponse and hands
     * the same value to the interface: the body for a 200, which may be null, and null for every
     * other status or failure.
     */
    public void fetchUpiResponseData(String transaction_id, CommonPaymentActivity.FetchUPIInterface fetchUpiInterface) {
        chargeSlipResponse = new ChargeSlipResponse();
        Callback<ChargeSlipResponse> responseCallback = new Callback<ChargeSlipResponse>() {
            @Override
            public void onResponse(Call<ChargeSlipResponse> call, Response<ChargeSlipResponse> response) {
                if (response.code() == 200) {
                    chargeSlipResponse = response.body();
                } else {
                    chargeSlipResponse = null;
                }
                fetchUpiInterface.UpiResponse(chargeSlipResponse);
            }

            @Override
            public void onFailure(Call<ChargeSlipResponse> call, Throwable t) {
                chargeSlipResponse = null;
                fetchUpiInterface.UpiResponse(null);
            }
        };
        ApiClient.getInstance().getChargeSlip(transaction_id, responseCallback);
    }

    /**
     * Downloads a charge slip into chargeSlipResponse for later printing. When isUpdateSdk is set,
     * the SDK is initialised first, and the fetch runs only if that initialisation reports
     * success.
     */
    public void printChargeSlip(Context mContext, String transactionId, String token, boolean isProd, boolean isUpdateSdk,
                                PrinterStatusInterface printerStatusInterface) {
        chargeSlipResponse = new ChargeSlipResponse();

        Callback<ChargeSlipResponse> chargeSlipResponseCallback = new Callback<ChargeSlipResponse>() {
            @Override
            public void onResponse(Call<ChargeSlipResponse> call, Response<ChargeSlipResponse> response) {
                if (response.code() == 200) {
                    chargeSlipResponse = response.body();
                    printerStatusInterface.downloadStatus(true);
                } else {
                    chargeSlipResponse = null;
                    printerStatusInterface.downloadStatus(false);
                }

            }

            @Override
            public void onFailure(Call<ChargeSlipResponse> call, Throwable t) {
                chargeSlipResponse = null;
                printerStatusInterface.downloadStatus(false);
            }
        };

        if (isUpdateSdk) {
            try {
                App app = new App();
                // With isUpdateSdk, App.initSdk runs first and its result decides whether the
                // environment, token, printer and request are set up; a false result reports a
                // failed download without a request.
                app.initSdk(mContext, new SdkInitialize() {
                    @Override
                    public void onResult(boolean status) {
                        if (status) {
                            try {
                                RaltevikPaymentConstants.getInstance().setIsProduction(isProd);
                                TerminalParameters.getInstance().init(mContext);
                                TerminalParameters.getInstance().setLoginToken(token);
                                PrinterManager.init(mContext);
                                ApiClient.getInstance().getChargeSlip(transactionId, chargeSlipResponseCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println(e.getMessage());
                                printerStatusInterface.downloadStatus(false);
                            }
                        } else {
                            printerStatusInterface.downloadStatus(false);
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting initialisation is reported as a failed
                // download.
                e.printStackTrace();
                printerStatusInterface.downloadStatus(false);
            }
        } else {
            ApiClient.getInstance().getChargeSlip(transactionId, chargeSlipResponseCallback);
        }

    }


    /**
     * Result of App.initSdk as used by printChargeSlip; status true lets the charge-slip download
     * go ahead.
     */
    public interface SdkInitialize {
        void onResult(boolean status);
    }

    /**
     * Prints whatever the last download stored and returns PrinterManager's result, or -1 when
     * nothing is printed. A non-empty reportType prints detailedReport under that type, even if a
     * charge slip is also stored; otherwise the charge slip is printed with printerType when it is
     * not null.
     */
    public int printChargeSlipHelper(int printerType, String reportType) {
        int ret = -1;
        if (reportType != null && !reportType.isEmpty()) {
            System.out.println("slipType  : " + reportType);
            ret = PrinterManager.getInstance().printDetailedReport(detailedReport, reportType);
        } else if (chargeSlipResponse != null) {
            System.out.println("ChargeSlip-Init");
            if (printerType == 0) {
                ret = PrinterManager.getInstance().printChargeSlipData(chargeSlipResponse, printerType);
            } else {
                ret = PrinterManager.getInstance().printChargeSlipData(chargeSlipResponse, printerType);
            }

            System.out.println("Print ret : " + ret);
        } else {
            System.out.println("printChargeSlipHelper : NULL");
        }

        return ret;
    }

    /**
     * Changes the password with the token stored by verifyTerminalOtp. The old password and auth
     * key come from RaltevikPaymentConstants.
     */
    public void changePassword(final String password, final LoginListener loginListener) {

        // The token is read before the stored copy is removed a few lines below, so the request
        // still carries it.
        String changePasswordToken = TerminalParameters.getInstance().getChangePasswordToken();
        ApiRequest apiRequest = new ApiRequest();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PASSWORD, password);
            jsonObject.put(KEY_OLD_PASSWORD, RaltevikPaymentConstants.getInstance().getOldPassword());
            jsonObject.put(KEY_AUTH_KEY, RaltevikPaymentConstants.getInstance().getAuthData());
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("error : " + e.getMessage());
        }

        apiRequest.data = ChallengeClass.getLoginData(jsonObject.toString());

        // The request flag and the stored token are cleared before the request is sent, so neither
        // survives a failed attempt.
        changePasswordRequested = false;
        TerminalParameters.getInstance().removeKey("change_password_token");

        Callback<ApiResponse> changePasswordResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.code() == 200) {
                    // The new password is handed back to the listener on success.
                    loginListener.onChangePasswordSuccess(password);
                } else if (response.code() == 422) {
                    // A 422 goes to onChangePasswordFailure with the server's text; other errors
                    // use onFailure.
                    String message = Utils.getErrorMessage(response.errorBody());
                    loginListener.onChangePasswordFailure(message);
                } else {
                    if (!Utils.isNetworkConnected(mContext)) {
                        loginListener.onFailure("No Internet Connectivity");
                    } else {
                        loginListener.onFailure("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!Utils.isNetworkConnected(mContext)) {
                    loginListener.onFailure("No Internet Connectivity");
                } else {
                    loginListener.onFailure("Something went wrong");
                }
            }
        };

        ApiClient.getInstance().updatePassword(changePasswordToken, apiRequest, changePasswordResponseCallback);
    }

    /**
     * Same request as changePassword, but the caller supplies the old password and auth key
     * instead of RaltevikPaymentConstants; it also sends the stored change-password token and
     * clears the token and flag before sending.
     */
    public void changeSdkPassword(final String newPwd, String authKey, String oldPwd, final LoginListener loginListener) {
        System.out.println("changeSdkPasswordInit");
        String changePasswordToken = TerminalParameters.getInstance().getChangePasswordToken();
        ApiRequest apiRequest = new ApiRequest();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PASSWORD, newPwd);
            jsonObject.put(KEY_OLD_PASSWORD, oldPwd);
            jsonObject.put(KEY_AUTH_KEY, authKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiRequest.data = ChallengeClass.getLoginData(jsonObject.toString());

        changePasswordRequested = false;
        TerminalParameters.getInstance().removeKey("change_password_token");

        Callback<ApiResponse> changePasswordResponseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.code() == 200) {
                    loginListener.onChangePasswordSuccess(newPwd);
                } else if (response.code() == 422) {
                    String message = Utils.getErrorMessage(response.errorBody());
                    loginListener.onChangePasswordFailure(message);
                } else {
                    if (!Utils.isNetworkConnected(mContext)) {
                        loginListener.onFailure("No Internet Connectivity");
                    } else {
                        loginListener.onFailure("Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!Utils.isNetworkConnected(mContext)) {
                    loginListener.onFailure("No Internet Connectivity");
                } else {
                    loginListener.onFailure("Something went wrong");
                }
            }
        };

        ApiClient.getInstance().updatePassword(changePasswordToken, apiRequest, changePasswordResponseCallback);
    }


    /**
     * Adds the stored location when one exists and sends the void; latitude and longitude go as
     * decimal text.
     */
    private void callVoidApiWithLoc(ApiRequest apiRequest) {
        if (RaltevikPaymentConstants.getInstance().getLocation() != null) {
            apiRequest.latitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLatitude());
            apiRequest.longitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLongitude());
        }

        Callback<ApiResponse> responseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());

                if (response.code() == 200) {
                    // A successful void replaces the session's RRN and id with the void's own,
                    // reports Void Successful and advances the KSN.
                    transactionSession.rrn = apiResponse.rrn;
                    transactionSession.transactionId = apiResponse.transaction_id;
                    mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), "Void Successful");
                    KeyManager.getInstance().increaseKSN();

                } else if (response.code() == 422) {
                    String errorMessage = "Void was not successful";
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        // A key_exchange_required flag only triggers keyExchangeRequired; no
                        // failure is reported with it.
                        if (jsonObject.has("key_exchange_required")) {
                            mTransactionListener.keyExchangeRequired();
                        } else {
                            if (jsonObject.has("response_description")) {
                                transactionSession.responseDescription = jsonObject.getString("response_description");
                                errorMessage = jsonObject.getString("response_description");
                            }
                            // The host's id, when given, replaces the session id before it is
                            // reported.
                            if (jsonObject.has("transaction_id")) {
                                transactionSession.transactionId = jsonObject.getString("transaction_id");
                                System.out.println("void-txtId - " + transactionSession.transactionId);
                                mTransactionListener.onTransactionFailure(errorMessage, transactionSession.transactionId);
                            } else {
                                mTransactionListener.onTransactionFailure(errorMessage, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the error body cannot be read, the session's current id is reported
                        // with the default text.
                        if (transactionSession.transactionId != null) {
                            mTransactionListener.onTransactionFailure(errorMessage, transactionSession.transactionId);
                        } else {
                            mTransactionListener.onTransactionFailure(errorMessage, "");
                        }
                    }
                } else {
                    // Other statuses give the default text with no id.
                    mTransactionListener.onTransactionFailure("Void was not successful", "");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                mTransactionListener.onTransactionFailure(t.getMessage(), "");
            }
        };
        ApiClient.getInstance().doVoid(apiRequest, responseCallback);
    }

    /**
     * Adds the stored location and sends the sale. The callback writes the host's answer into
     * transactionSession and tells the listener itself only for card type MAG; in onResponse the
     * latch is counted down after the session is filled in.
     */
    private void callSendApiWithLoc(CountDownLatch countDownLatch, ApiRequest apiRequest) {
        if (RaltevikPaymentConstants.getInstance().getLocation() != null) {
            apiRequest.latitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLatitude());
            apiRequest.longitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLongitude());
        }
        Callback<ApiResponse> responseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());

                if (response.code() == 200) {
                    // Approval marks the session host-approved and builds the charge-slip URL from
                    // the configured base and the new id.
                    transactionSession.isHostApproved = true;
                    transactionSession.transactionId = apiResponse.transaction_id;
                    transactionSession.chargeSlipUrl = RaltevikPaymentConstants.getInstance().getChargeSlipUrl() + "/" + transactionSession.transactionId;
                    transactionSession.rrn = apiResponse.rrn;
                    if (apiResponse.created_at != null) {
                        transactionSession.txnDateTime = apiResponse.created_at;
                    }
                    if (apiResponse.iso_data != null) {
                        if (apiResponse.iso_data.DE38 != null) {
                            transactionSession.approvalCode = apiResponse.iso_data.DE38;
                        }
                        if (apiResponse.iso_data.DE39 != null) {
                            transactionSession.responseCode = apiResponse.iso_data.DE39;
                        }

                        // The balance is only parsed from DE54 for BALANCE_ENQUIRY and
                        // BALANCE_UPDATE.
                        if (apiResponse.iso_data.DE54 != null && (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY || transactionType == RaltevikPaymentConstants.BALANCE_UPDATE)) {
                            long accountBalance;
                            BigInteger balance;
                            String balanceIdentifier = "";
                            String balanceValue = apiResponse.iso_data.DE54;

                            // The balance is found by position: if characters 1 to 3 are 002, the
                            // 12 digits at 8 to 19 are the amount and character 7 the identifier;
                            // else if characters 21 to 23 are 002, the second block is used, with
                            // the amount at 28 to 39 and the identifier at 27. For an amount block
                            // 000000012345 the balance becomes 12345 / 100.00 = 123.45.
                            if (balanceValue.substring(1, 4).equals("002")) {
                                balanceValue = balanceValue.substring(8, 20);
                                balanceIdentifier = balanceIdentifier + apiResponse.iso_data.DE54.charAt(7);

                            } else if (balanceValue.substring(21, 24).equals("002")) {
                                balanceValue = balanceValue.substring(28, 40);
                                balanceIdentifier = balanceIdentifier + apiResponse.iso_data.DE54.charAt(27);
                            } else {
                                // With no matching block the balance is zero and the identifier
                                // empty, which showAccountBalance formats without a sign.
                                balanceValue = "000000000000";
                            }

                            balance = new BigInteger(balanceValue);
                            accountBalance = balance.longValue();
                            transactionSession.accountBalance = accountBalance / 100.00;
                            transactionSession.balance_identifier = balanceIdentifier;
                        }

                        if (apiResponse.iso_data.DE55 != null) {
                            // Issuer scripts in DE55 are decrypted into the session.
                            decryptDE55(apiResponse.iso_data.DE55);
                        }
                    }

                    // The KSN is advanced here only for card type 0, which is told here of the
                    // balance read above or of the approval. A chip card's balance is told once its
                    // completion succeeds (doComplete).
                    if (cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
                        if (transactionSession.balance_identifier != null) {
                            showAccountBalance();
                        } else {
                            mTransactionListener.onTransactionSuccess(transactionSession.getResultData(), "Approved");
                        }
                        KeyManager.getInstance().increaseKSN();
                    }

                } else if (response.code() == 422) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String errorMessage = "Transaction Failed";
                        // A key_exchange_required answer only records a description; no listener
                        // is called here.
                        if (jsonObject.has("key_exchange_required")) {
                            transactionSession.responseDescription = "Key Exchange Required";
                        } else {
                            // Response code and issuer scripts are kept from a declined answer
                            // too.
                            if (jsonObject.has("iso_data")) {
                                JSONObject isoData = jsonObject.getJSONObject("iso_data");
                                if (isoData.has("DE39")) {
                                    String responseCode = jsonObject.getJSONObject("iso_data").getString("DE39");
                                    transactionSession.responseCode = responseCode;
                                }
                                if (isoData.has("DE55")) {
                                    String de55 = jsonObject.getJSONObject("iso_data").getString("DE55");
                                    decryptDE55(de55);
                                }
                            }
                            if (jsonObject.has("response_description")) {
                                transactionSession.responseDescription = jsonObject.getString("response_description");
                            }
                            // message overrides response_description, because it is read second.
                            if (jsonObject.has("message")) {
                                transactionSession.responseDescription = jsonObject.getString("message");
                            }
                            System.out.println("response_description : " + transactionSession.responseDescription);
                            if (jsonObject.has("transaction_id")) {
                                transactionSession.transactionId = jsonObject.getString("transaction_id");
                            }
                            // Only card type MAG is told of the decline here, with the description
                            // when it is not empty, otherwise Transaction Failed.
                            if (cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
                                if (!transactionSession.responseDescription.isEmpty()) {
                                    errorMessage = transactionSession.responseDescription;
                                }
                                if (transactionSession.transactionId != null) {
                                    mTransactionListener.onTransactionFailure(errorMessage, transactionSession.transactionId);
                                } else {
                                    mTransactionListener.onTransactionFailure(errorMessage, "");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An unreadable decline is recorded as a failure that PaymentManager reports.
                        transactionSession.responseDescription = "Transaction Failed";
                    }
                } else if (response.code() == 504) {
                    // A 504 and other statuses only record a description; PaymentManager reports it.
                    transactionSession.responseDescription = "Gateway Timeout";
                } else {
                    transactionSession.responseDescription = "Transaction Failed";
                }
                // The latch is counted down after every onResponse path, and skipped when the
                // caller passed none.
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                // Here the latch is counted down before the listener hears of the transport
                // failure, and only card type MAG is told.
                if (cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
                    mTransactionListener.onTransactionFailure(t.getMessage(), "");
                }
            }
        };

        ApiClient.getInstance().doTransaction(apiRequest, responseCallback);
    }


    /**
     * Sends the AEPS request with the stored location and settles it: balance enquiry and mini
     * statement finish at once, and money-moving types go on to doAepsComplete(3, false). Unlike
     * the card path, countDownLatch must not be null, because it is counted down without a check.
     */
    private void callAepsSendApiWithLoc(CountDownLatch countDownLatch, ApiRequest apiRequest) {
        if (RaltevikPaymentConstants.getInstance().getLocation() != null) {
            apiRequest.latitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLatitude());
            apiRequest.longitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLongitude());

        }

        Callback<ApiResponse> responseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());

                if (response.code() == 200) {
                    System.out.println("APES-TRANSACTION-SUCCESS");
                    transactionSession.isHostApproved = true;
                    transactionSession.transactionId = apiResponse.transaction_id;
                    System.out.println("transaction_id:" + apiResponse.transaction_id);
                    transactionSession.chargeSlipUrl = RaltevikPaymentConstants.getInstance().getChargeSlipUrl() + "/" + transactionSession.transactionId;
                    transactionSession.rrn = apiResponse.rrn;
                    if (apiResponse.created_at != null) {
                        transactionSession.txnDateTime = apiResponse.created_at;
                    }
                    if (apiResponse.iso_data != null) {
                        if (apiResponse.iso_data.DE38 != null) {
                            transactionSession.approvalCode = apiResponse.iso_data.DE38;
                        }
                        if (apiResponse.iso_data.DE39 != null) {
                            transactionSession.responseCode = apiResponse.iso_data.DE39;
                        }
                    }
                    if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY) {
                        // The first character of the balance text is dropped and the rest parsed
                        // as a double, so +250.75 gives 250.75; text that does not parse makes
                        // parseDouble throw.
                        String balance = apiResponse.balance.substring(1);
                        System.out.println("AEPS-BALANCE_ : " + balance);
                        transactionSession.accountBalance = Double.parseDouble(balance);
                        successAepsTransaction();
                    } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_MINI_STATEMENT) {
                        successAepsTransaction();
                    } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_PURCHASE || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_CASH_DEPOSIT || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_FUND_TRANSFER) {

                        // Purchase, withdrawal, deposit and transfer are confirmed with up to
                        // three completion attempts before doAepsStatusCheck takes over.
                        System.out.println("RESPONSE-DES : " + apiResponse.response_description);
                        doAepsComplete(3, false);
                    }

                } else if (response.code() == 422) {
                    transactionSession.isHostApproved = false;
                    System.out.println("APES_TRANSACTION_ 422");
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        if (jsonObject.has("key_exchange_required")) {
                            // A key-exchange answer is reported through keyExchangeRequired only,
                            // without transactionFailed.
                            mAepsTransactionListener.keyExchangeRequired("key_exchange_required");
                        } else {
                            if (jsonObject.has("response_description")) {
                                Timber.tag(TAG).d("responseDescription: %s", jsonObject.getString("response_description"));
                                transactionSession.responseDescription = jsonObject.getString("response_description");
                            }
                            if (jsonObject.has("message")) {
                                Timber.tag(TAG).d("message: %s", jsonObject.getString("message"));
                                transactionSession.responseDescription = jsonObject.getString("message");
                            }
                            if (jsonObject.has("transaction_id")) {
                                transactionSession.transactionId = jsonObject.getString("transaction_id");
                            }

                            // A null or empty id is reported as an empty string.
                            if (transactionSession.transactionId != null && !transactionSession.transactionId.equals("")) {
                                mAepsTransactionListener.transactionFailed(transactionSession.responseDescription, transactionSession.transactionId);
                            } else {
                                mAepsTransactionListener.transactionFailed(transactionSession.responseDescription, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                    }
                } else {
                    System.out.println("APES_TRANSACTION_FAILED_ : " + response.code());
                    mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                }
                countDownLatch.countDown();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                RaltevikPaymentConstants.getInstance().setEndTime(Utils.getCurrentTime());
                mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                countDownLatch.countDown();
            }
        };


        ApiClient.getInstance().doTransaction(apiRequest, responseCallback);
    }

    /**
     * Sends the merchant authentication with the stored location. Success stores the response
     * code, status, date, time and auth reference on the session and saves the reference in
     * TerminalParameters for later cash withdrawals.
     */
    private void callAepsMerchantAuthApiWithLoc(CountDownLatch countDownLatch, ApiRequest apiRequest) {
        if (RaltevikPaymentConstants.getInstance().getLocation() != null) {
            apiRequest.latitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLatitude());
            apiRequest.longitude = String.valueOf(RaltevikPaymentConstants.getInstance().getLocation().getLongitude());

        }

        Callback<ApiResponse> responseCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (response.code() == 200) {
                    System.out.println("APES-AUTHENTICATION-SUCCESS");
                    transactionSession.isHostApproved = true;
                    transactionSession.transactionId = apiResponse.transaction_id;
                    transactionSession.chargeSlipUrl = RaltevikPaymentConstants.getInstance().getChargeSlipUrl() + "/" + transactionSession.transactionId;
                    transactionSession.response_code = apiResponse.response_code;
                    transactionSession.response_status = apiResponse.response_status;
                    transactionSession.date = apiResponse.date;
                    transactionSession.time = apiResponse.time;
                    transactionSession.auth_reference_no = apiResponse.auth_reference_no;
                    System.out.println("AuthReferenceNo:" + transactionSession.auth_reference_no);
                    // This stored RRN is what doAepsTransaction sends as auth_reference_no for
                    // AEPS_CASH_WITHDRAWAL.
                    TerminalParameters.getInstance().setMerchantAuthRRN(transactionSession.auth_reference_no);
                    // Success is reported through successAepsTransaction, which also publishes the
                    // new id.
                    successAepsTransaction();

                } else if (response.code() == 422) {
                    transactionSession.isHostApproved = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        if (jsonObject.has("key_exchange_required")) {
                            mAepsTransactionListener.keyExchangeRequired("key_exchange_required");
                        } else {
                            if (jsonObject.has("response_description")) {
                                Timber.tag(TAG).d("responseDescription: %s", jsonObject.getString("response_description"));
                                transactionSession.responseDescription = jsonObject.getString("response_description");
                            }
                            if (jsonObject.has("message")) {
                                Timber.tag(TAG).d("message: %s", jsonObject.getString("message"));
                                transactionSession.responseDescription = jsonObject.getString("message");
                            }
                            if (jsonObject.has("transaction_id")) {
                                transactionSession.transactionId = jsonObject.getString("transaction_id");
                                System.out.println("TransactionId:" + transactionSession.transactionId);
                            }
                            if (transactionSession.transactionId != null && !transactionSession.transactionId.equals("")) {
                                mAepsTransactionListener.transactionFailed(transactionSession.responseDescription, transactionSession.transactionId);
                            } else {
                                mAepsTransactionListener.transactionFailed(transactionSession.responseDescription, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                    }
                } else {
                    System.out.println("APES_TRANSACTION_FAILED_ : " + response.code());
                    mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                }
                // The latch is counted down once after every response path.
                countDownLatch.countDown();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                System.out.println("APES-TRANSACTION-FAILED : " + t.getMessage());
                mAepsTransactionListener.transactionFailed("Transaction Failed", "");
                countDownLatch.countDown();
            }
        };


        ApiClient.getInstance().doMerchantAuthTransaction(apiRequest, responseCallback);
    }

    public String generatePassword(PasswordRule passwordRule) {
        // Delegates to PermissionUtils to build a random password that follows passwordRule, such
        // as a rule obtained through fetchPasswordPattern.
        return PermissionUtils.INSTANCE.generateRandomPassword(passwordRule);
    }
}
