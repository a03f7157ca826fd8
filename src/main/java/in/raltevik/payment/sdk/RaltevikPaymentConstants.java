/*
 * Holds SDK-wide settings and fixed codes: static constants for print, card, transaction and
 * result types, a set of environment URLs, and per-process configuration kept on a lazily created
 * shared instance from getInstance. Most setters return that shared instance so calls can be
 * chained. The URL getters choose the production or UAT address from the shared instance's
 * IS_PRODUCTION flag. setLocation publishes a location and getLocation consumes it, waiting on a
 * background thread if no location has arrived yet. Several members are static, so every instance
 * sees the same values.
 */
package in.raltevik.payment.sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.Date;

public class RaltevikPaymentConstants {

    // Print Types
    public static final String PRINT_TYPE_EOD_DETAILED = "type_detailed";
    public static final String PRINT_TYPE_EOD_SUMMARY = "type_summary";
    public static final String PRINT_TYPE_BATCH_SUMMARY = "type_batch_summary";

    //    MONEY_ADD_SOURCE
    public static final int MONEY_ADD_SOURCE_CARD = 0;
    public static final int MONEY_ADD_SOURCE_CASH = 1;

    /**
     * These codes run from 22 to 28 and are kept apart from the card transaction codes below,
     * which run from 0 to 11, plus UPI at 20.
     */
    public static final int AEPS_CASH_WITHDRAWAL = 24;
    public static final int AEPS_CASH_DEPOSIT = 26;
    public static final int AEPS_BALANCE_ENQUIRY = 22;
    public static final int AEPS_MINI_STATEMENT = 25;
    public static final int AEPS_FUND_TRANSFER = 27;
    public static final int AEPS_PURCHASE = 23;
    public static final int AEPS_AUTHENTICATION = 28;

    public static final int CASH_AT_POS = 1;
    public static final int MICROATM = 5;

    public static final String AEPS_SCANNER_TYPE_MANTRA_MFS100 = "MANTRA MFS-100";
    public static final String AEPS_SCANNER_TYPE_MORPHO_MSO_1300 = "MORPHO MSO-1300";
    public static final String AEPS_SCANNER_TYPE_ARATEK_400 = "ARATEK-400";
    public static final String AEPS_SCANNER_TYPE_ARATEK_600 = "ARATEK-600";


    // CARD TYPE ; MAG: magnetic stripe; IC: Integrated card chip; PICC: Contactless card
    public static final int CARD_TYPE_MAG = 0;
    public static final int CARD_TYPE_IC = 1;
    public static final int CARD_TYPE_PICC = 2;

    // TRANSACTION TYPE
    public static final int PURCHASE = 0;
    public static final int VOID = 3;
    public static final int REFUND = 4;
    public static final int BALANCE_ENQUIRY = 8;
    public static final int MONEY_ADD = 9;

    public static final int BALANCE_UPDATE = 10;
    public static final int BALANCE_ENQUIRY_NCMC = 11;
    public static final int PURCHASE_WITH_CASHBACK = 2;
    public static final int TIP = 6;
    public static final int PREAUTH = 7;
    public static final int UPI = 20;

    public static final int BLUETOOTH_CONNECTIVITY_FAILED = 100;


    /**
     * These result and status codes form a separate group from the transaction type codes, and
     * some numbers appear in both groups. For example, 3 is both VOID and LOGIN_FAILED, and 4 is
     * both REFUND and CHANGE_PASSWORD, so a value has meaning only alongside the group it came
     * from.
     */
    public static final int TRANSACTION_COMPLETED = 1;
    public static final int VOID_CANCELLED = 2;
    public static final int TRANSACTION_CANCELLED = 99;
    public static final int CHANGE_PASSWORD = 4;
    public static final int CHANGE_PASSWORD_SUCCESS = 5;
    public static final int CHANGE_PASSWORD_FAILED = 6;
    public static final int LOGIN_SUCCESS = 123;
    public static final int LOGIN_FAILED = 3;
    public static final int TRANSACTION_RESULT = 124;

    /**
     * Long timestamps set through setStartTime and setEndTime. They are separate from the Date
     * fields startTransactionTime and endTransactionTime, and neither pair updates the other.
     */
    public long TRANSACTION_START_TIME;
    public long TRANSACTION_END_TIME;

    /**
     * These URLs are static and not final, so setBaseURL or a direct assignment changes them for
     * the whole process, not for one instance.
     */
    public static String BASE_URL = "https://uatapi.paygate-test.example";
    public static String API_URL_DEV = "https://api.paygate.example/transactions/v3.0/";
    public static String API_URL_UAT = "https://uatapi.paygate-test.example/transactions/v3.0/";
    public static String API_URL_PROD = "https://api.paygate.example/transactions/v3.0/";
    public static String CHARGE_SLIP_URL_DEV = "https://portal.paygate-dev.example/transactions/slip";
    public static String CHARGE_SLIP_URL_UAT = "https://uat.paygate-test.example/transactions/slip";
    public static String CHARGE_SLIP_URL_PROD = "https://paygate.example/transactions/slip";
    public static String SOCKET_URL_DEV = "https://qr.paygate.example";
    public static String SOCKET_URL_UAT = "https://uatqr.paygate-test.example/upi";
    public static String SOCKET_URL_PROD = "https://qr.paygate.example/upi";

    public boolean IS_DEBUG = false;
    /**
     * -1 means no transaction type has been set through setTransactionType yet.
     */
    public int TRANSACTION_TYPE = -1;
    public boolean EXT_APP = false;
    public boolean IS_PRODUCTION = false;
    public boolean PRINT_RECEIPT = false;
    public boolean REPRINT_RECEIPT = false;
    public boolean AUTO_PRINT = false;
    public boolean RETRY_TXN = false;
    /**
     * getSuccessTimeout returns this value, which stays 2000 until setSuccessDismissTimeout
     * changes it.
     */
    public long SUCCESS_DISMISS_TIMEOUT = 2000;
    public String LOGIN_ID = null;
    public String LOGIN_PASSWORD = null;
    public String TRANSACTION_SETS = null;
    public String TID = null;
    public String MID = null;
    public String M_TOKEN = null;
    public String MERCHANT_NAME = null;
    public boolean TERMINAL_KEY_EXCHANGE_STATUS = false;
    public boolean TERMINAL_AEPS_KEY_EXCHANGE_STATUS = false;
    public String CRN_U = null;
    public String PAY_REQUEST_ID = null;
    public String RECEIPT_ID = null;

    /**
     * The ten custom fields start as null and change only through setters that ignore null or
     * empty input.
     */
    public String CUSTOM_FIELD1 = null;
    public String CUSTOM_FIELD2 = null;
    public String CUSTOM_FIELD3 = null;
    public String CUSTOM_FIELD4 = null;
    public String CUSTOM_FIELD5 = null;
    public String CUSTOM_FIELD6 = null;
    public String CUSTOM_FIELD7 = null;
    public String CUSTOM_FIELD8 = null;
    public String CUSTOM_FIELD9 = null;
    public String CUSTOM_FIELD10 = null;

    /**
     * getAPP_VERSION reports this default until setAPP_VERSION replaces it.
     */
    public String APP_VERSION = "4.0.20";

    private String AADHAAR_IIN = null;
    private String AADHAAR_UID = null;
    private String AADHAAR_VID = null;
    private boolean MERCHANT_AADHAAR_REQUIRED_STATUS = true;

    private Date startTransactionTime = null;
    private Date endTransactionTime = null;

    /**
     * Android resource ids used for theming; the defaults point at the SDK's own color and
     * drawables until the matching setters replace them.
     */
    private int primaryColorRes = R.color.raltevikColorPrimary;
    private int logoImageRes = R.drawable.ic_icon;
    private int backgroundImageRes = R.drawable.sarata_bg_full;

    public String AUTH_DATA = null;
    public String OLD_PASSWORD = null;

    /**
     * Created on the first call to getInstance. The chaining setters return this reference, so a
     * chain started on a separately created object continues on the shared one.
     */
    private static RaltevikPaymentConstants instance;

    /**
     * Callback for getLocation(LocationInterface); onLocation may receive null when no location
     * arrives in time.
     */
    interface LocationInterface {
        void onLocation(Location location);
    }

    /**
     * Marked volatile so the polling thread in getLocation(LocationInterface) sees a value written
     * by setLocation on another thread.
     */
    private volatile Location location;

    /**
     * Creates the shared object on the first call and returns the same reference on every later
     * call.
     */
    public static RaltevikPaymentConstants getInstance() {
        if (instance == null)
            instance = new RaltevikPaymentConstants();
        return instance;
    }

    public Location getLocation() {
        return location;
    }

    // Waits up to 30 seconds on a background thread for a location before calling back
    public void getLocation(LocationInterface locationInterface) {
        // If a location is already held, the callback runs at once on the calling thread.
        // Otherwise it runs later on a new thread, so callers cannot rely on which thread delivers
        // the result.
        if (getLocation() == null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    long start = System.currentTimeMillis();
                    // Checks every 100 ms. The loop ends when setLocation supplies a value, when
                    // 30000 ms have passed, or when the sleep throws, for example on interrupt; in
                    // the last two cases the callback may receive null. For example, a location
                    // set 1.2 s after the start is seen within about one more 100 ms sleep.
                    while (getLocation() == null) {
                        if ((System.currentTimeMillis() - start) < 30000) {
                            try {
                                Thread.sleep(100);
                                System.out.println("Wait for Location");
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    System.out.println("Returning Wait for Location");
                    // Runs on the background thread, whichever of the exit conditions ended the
                    // loop.
                    locationInterface.onLocation(getLocation());
                }
            }.start();

        } else {
            locationInterface.onLocation(getLocation());
        }

    }

    public void setLocation(Location location) {
        // Only a non-null location is logged, but null is still stored, so the next
        // getLocation(LocationInterface) call will wait again.
        if (location != null) {
            System.out.println("Set Location: " + location.getLatitude() + " / " + location.getLongitude());
        }
        this.location = location;
    }

    public String getAadhaarUID() {
        return AADHAAR_UID;
    }

    public RaltevikPaymentConstants setAadhaarUID(String adh) {
        AADHAAR_UID = adh;
        return instance;
    }


    public String getAadhaarVID() {
        return AADHAAR_VID;
    }

    public RaltevikPaymentConstants setAadhaarVID(String adh) {
        AADHAAR_VID = adh;
        return instance;
    }


    public String getAadhaarIIN() {
        return AADHAAR_IIN;
    }

    public RaltevikPaymentConstants setAadhaarIIN(String adh) {
        AADHAAR_IIN = adh;
        return instance;
    }

    public Date getStartTransactionTime() {
        return startTransactionTime;
    }

    public void setStartTransactionTime(Date startTransactionTime) {
        this.startTransactionTime = startTransactionTime;
    }

    public Date getEndTransactionTime() {
        return endTransactionTime;
    }

    public void setEndTransactionTime(Date endTransactionTime) {
        this.endTransactionTime = endTransactionTime;
    }

    public String getBaseURL() {
        return BASE_URL;
    }

    /**
     * Changes the static BASE_URL, so the new value applies to every instance; getApiUrl reads the
     * API_URL fields and does not use this value.
     */
    public RaltevikPaymentConstants setBaseURL(String url) {
        BASE_URL = url;
        return instance;
    }

    public int getBackgroundImageRes() {
        return backgroundImageRes;
    }

    public void setBackgroundImageRes(int backgroundImageRes) {
        this.backgroundImageRes = backgroundImageRes;
    }

    public int getPrimaryColorRes() {
        return primaryColorRes;
    }

    public void setPrimaryColorRes(int primaryColorRes) {
        this.primaryColorRes = primaryColorRes;
    }

    public int getLogoImageRes() {
        return logoImageRes;
    }

    public void setLogoImageRes(int logoImageRes) {
        this.logoImageRes = logoImageRes;
    }

    public long getStartTime() {
        return TRANSACTION_START_TIME;
    }

    public void setStartTime(long time) {
        System.out.println("setStartTime : " + time);
        TRANSACTION_START_TIME = time;
    }

    public long getEndTime() {
        return TRANSACTION_END_TIME;
    }

    public void setEndTime(long time) {
        System.out.println("setEndTime : " + time);
        TRANSACTION_END_TIME = time;
    }

    public RaltevikPaymentConstants setIsDebug(boolean isDebug) {
        IS_DEBUG = isDebug;
        return instance;
    }

    /**
     * This flag decides which address getApiUrl, getChargeSlipUrl and getSocketUrl return. Those
     * getters read getInstance().IS_PRODUCTION, so the flag has an effect only when set on the
     * shared instance.
     */
    public RaltevikPaymentConstants setIsProduction(boolean isProduction) {
        System.out.println("setIsProduction : " + isProduction);
        IS_PRODUCTION = isProduction;
        return instance;
    }

    public RaltevikPaymentConstants setTransactionType(int type) {
        TRANSACTION_TYPE = type;
        return instance;
    }

    public RaltevikPaymentConstants setPrintReceipt(boolean printReceipt) {
        PRINT_RECEIPT = printReceipt;
        return instance;
    }

    public RaltevikPaymentConstants setRePrintReceipt(boolean printReceipt) {
        REPRINT_RECEIPT = printReceipt;
        return instance;
    }

    public RaltevikPaymentConstants setAutoPrint(boolean printAutoPrint) {
        System.out.println("AutoPrintStatus : " + printAutoPrint);
        AUTO_PRINT = printAutoPrint;
        return instance;
    }

    /**
     * getSuccessTimeout returns the value set here.
     */
    public RaltevikPaymentConstants setSuccessDismissTimeout(long timeout) {
        SUCCESS_DISMISS_TIMEOUT = timeout;
        return instance;
    }

    public RaltevikPaymentConstants setExtApp(boolean extApp) {
        EXT_APP = extApp;
        return instance;
    }


    public RaltevikPaymentConstants setTransactionSets(String txnSets) {
        TRANSACTION_SETS = txnSets;
        return instance;
    }

    public RaltevikPaymentConstants setTid(String tid) {
        TID = tid;
        return instance;
    }

    public RaltevikPaymentConstants setMid(String mid) {
        MID = mid;
        return instance;
    }

    public RaltevikPaymentConstants setTerminalKeyExchangeStatus(boolean status) {
        TERMINAL_KEY_EXCHANGE_STATUS = status;
        return instance;
    }

    public RaltevikPaymentConstants setTerminalAepsKeyExchangeStatus(boolean status) {
        TERMINAL_AEPS_KEY_EXCHANGE_STATUS = status;
        return instance;
    }
    /**
     * Writes the same TERMINAL_AEPS_KEY_EXCHANGE_STATUS field as setTerminalAepsKeyExchangeStatus,
     * so the two calls overwrite each other.
     */
    public RaltevikPaymentConstants setTerminalAesKeyExchangeStatus(boolean status) {
        TERMINAL_AEPS_KEY_EXCHANGE_STATUS = status;
        return instance;
    }

    public String getMerchantToken() {
        return M_TOKEN;
    }

    public RaltevikPaymentConstants setMerchantToken(String token) {
        M_TOKEN = token;
        return instance;
    }
    public boolean getRetryTxn() {
        return RETRY_TXN;
    }

    public RaltevikPaymentConstants setRetryTxn(boolean retryTxn) {
        RETRY_TXN = retryTxn;
        return instance;
    }
    public String getMerchantName() {
        return MERCHANT_NAME;
    }

    public RaltevikPaymentConstants setMerchantName(String merchantName) {
        MERCHANT_NAME = merchantName;
        return instance;
    }


    public RaltevikPaymentConstants setPayRequestId(String payRequestId) {
        PAY_REQUEST_ID = payRequestId;
        return instance;
    }

    public RaltevikPaymentConstants setReceiptId(String receiptId) {
        RECEIPT_ID = receiptId;
        return instance;
    }

    public String getAuthData() {
        return AUTH_DATA;
    }

    public RaltevikPaymentConstants setAuthData(String authData) {
        AUTH_DATA = authData;
        return instance;
    }

    public String getOldPassword() {
        return OLD_PASSWORD;
    }

    public RaltevikPaymentConstants setOldPassword(String oldPassword) {
        OLD_PASSWORD = oldPassword;
        return instance;
    }

    public String getLoginId() {
        return LOGIN_ID;
    }

    public RaltevikPaymentConstants setLoginId(String loginId) {
        LOGIN_ID = loginId;
        return instance;
    }

    public String getTRANSACTION_SETS() {
        return TRANSACTION_SETS;
    }

    public String getTID() {
        return TID;
    }

    public String getMID() {
        return MID;
    }


    public String getLoginPassword() {
        return LOGIN_PASSWORD;
    }

    public RaltevikPaymentConstants setLoginPassword(String loginPassword) {
        LOGIN_PASSWORD = loginPassword;
        return instance;
    }

    /**
     * Null or empty input leaves the previous value in place, so a custom field cannot be cleared
     * through this setter once it is set. For example, setCustomField1("A") followed by
     * setCustomField1("") keeps A. The other custom field setters follow the same rule.
     */
    public RaltevikPaymentConstants setCustomField1(String customField1) {
        if (customField1 != null && !customField1.isEmpty())
            CUSTOM_FIELD1 = customField1;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField2(String customField2) {
        if (customField2 != null && !customField2.isEmpty())
            CUSTOM_FIELD2 = customField2;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField3(String customField3) {
        if (customField3 != null && !customField3.isEmpty())
            CUSTOM_FIELD3 = customField3;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField4(String customField4) {
        if (customField4 != null && !customField4.isEmpty())
            CUSTOM_FIELD4 = customField4;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField5(String customField5) {
        if (customField5 != null && !customField5.isEmpty())
            CUSTOM_FIELD5 = customField5;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField6(String customField6) {
        if (customField6 != null && !customField6.isEmpty())
            CUSTOM_FIELD6 = customField6;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField7(String customField7) {
        if (customField7 != null && !customField7.isEmpty())
            CUSTOM_FIELD7 = customField7;
        return instance;
    }

    /**
     * Follows the same rule as the custom field setters: null or empty input is ignored, so an
     * existing value stays.
     */
    public RaltevikPaymentConstants setCRN_U(String crnu) {
        if (crnu != null && !crnu.isEmpty())
            CRN_U = crnu;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField8(String customField8) {
        if (customField8 != null && !customField8.isEmpty())
            CUSTOM_FIELD8 = customField8;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField9(String customField9) {
        if (customField9 != null && !customField9.isEmpty())
            CUSTOM_FIELD9 = customField9;
        return instance;
    }

    public RaltevikPaymentConstants setCustomField10(String customField10) {
        if (customField10 != null && !customField10.isEmpty())
            CUSTOM_FIELD10 = customField10;
        return instance;
    }

    /**
     * Chooses only between the production and UAT API URLs: IS_PRODUCTION true gives API_URL_PROD,
     * and false gives API_URL_UAT.
     */
    public String getApiUrl() {
        return getInstance().IS_PRODUCTION ? API_URL_PROD : API_URL_UAT;
    }

    public String getChargeSlipUrl() {
        // Logs the shared instance's flag, the same value the return statement uses to choose the
        // URL.
        System.out.println("getChargeSlipUrl_Is_Prod : " + RaltevikPaymentConstants.getInstance().IS_PRODUCTION);
        return getInstance().IS_PRODUCTION ? CHARGE_SLIP_URL_PROD : CHARGE_SLIP_URL_UAT;
    }

    /**
     * Uses the same production or UAT choice as getApiUrl, taken from the shared instance.
     */
    public String getSocketUrl() {
        return getInstance().IS_PRODUCTION ? SOCKET_URL_PROD : SOCKET_URL_UAT;
    }

    /**
     * Two separate logo slots, a Drawable and a Bitmap, each with its own getter and setter;
     * setting one does not fill the other.
     */
    private Drawable bitmapLogo2;
    private Bitmap bitmapLogo;

    public Drawable getBitmapLogo2() {
        return bitmapLogo2;
    }

    public void setBitmapLogo2(Drawable bitmapLogo) {
        this.bitmapLogo2 = bitmapLogo;
    }

    public Bitmap getBitmap(){
        return bitmapLogo;
    }
    public void setBitmap(Bitmap bitmapLogo) {
        this.bitmapLogo = bitmapLogo;
    }

    public long getSuccessTimeout() {
        return SUCCESS_DISMISS_TIMEOUT;
    }
    /**
     * This field is static, so every instance reads and writes the same transaction id. Each
     * CommonTransactionSession keeps its own transactionId field, separate from this one.
     */
    private static String transactionId;
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        RaltevikPaymentConstants.transactionId = transactionId;
    }

    public String getAPP_VERSION(){
        System.out.println("GET_SDK_VERSION "+ APP_VERSION);
        return APP_VERSION;
    }

    /**
     * Unlike the other chaining setters, this one returns this rather than the shared instance.
     * The difference shows only when it is called on a separately created object.
     */
    public RaltevikPaymentConstants setAPP_VERSION(String APP_VERSION) {
        this.APP_VERSION = APP_VERSION;
        return this;
    }

    public boolean getMerchantAadharRequiredStatus() {
        return MERCHANT_AADHAAR_REQUIRED_STATUS;
    }
    /**
     * Returns nothing, so unlike most setters here it cannot be chained.
     */
    public void setMerchantAadharRequiredStatus(boolean MERCHANT_AADHAAR_REQUIRED_STATUS) {
        this.MERCHANT_AADHAAR_REQUIRED_STATUS = MERCHANT_AADHAAR_REQUIRED_STATUS;
    }
}
