/*
 * Keeps terminal identity, login tokens, merchant details, key material, allowed transaction sets,
 * IIN lists and the last known location in one private SharedPreferences file, reached through a
 * single lazily created instance. init must run before any getter or setter, because both the
 * preferences and the shared editor start as null. Every setter writes through the one editor and
 * calls commit at once, so each value is on disk when the setter returns. Getters return a fixed
 * default when a key is absent. Lists and structured objects are stored as Gson JSON strings.
 * Location is stored with a timestamp and judged fresh against BaseApp.LOCATION_REFRESH_TIME.
 */
package in.raltevik.payment.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.raltevik.payment.sdk.app.BaseApp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalParameters {
    //These parameters are saved on the device in shared preferences
    private static TerminalParameters instance = null;
    /**
     * Null until init runs, so any getter called earlier throws a NullPointerException;
     * isInitialized reports exactly this field.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Created in init from mPrefs and reused by every setter, removeKey and clearAll.
     */
    private SharedPreferences.Editor mEditor = null;

    public static TerminalParameters getInstance() {
        // The instance is created on the first call and returned on every later call.
        if (instance == null) instance = new TerminalParameters();
        return instance;
    }

    /**
     * Calling init again replaces the one editor that every setter shares.
     */
    public void init(Context mContext) {
        mPrefs = mContext.getSharedPreferences("terminal_parameters", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    public boolean isInitialized() {
        return mPrefs != null;
    }

    public String getLoginToken() {
        // Returns an empty string when no token has been stored.
        return mPrefs.getString("token", "");
    }

    public void setLoginToken(String mToken) {
        mEditor.putString("token", mToken);
        mEditor.commit();
    }

    public String getChangePasswordToken() {
        return mPrefs.getString("change_password_token", "");
    }

    public void setChangePasswordToken(String mToken) {
        mEditor.putString("change_password_token", mToken);
        mEditor.commit();
    }

    public String getTid() {
        return mPrefs.getString("tid", "");
    }

    public void setTid(String TID) {
        mEditor.putString("tid", TID);
        mEditor.commit();
    }

    public String getMid() {
        return mPrefs.getString("mid", "");
    }

    public void setMid(String MID) {
        mEditor.putString("mid", MID);
        mEditor.commit();
    }

    public String getTerminalTOKEN() {
        return mPrefs.getString("terminalToken", "");
    }


    public void setTerminalTOKEN(String TOKEN) {
        mEditor.putString("terminalToken", TOKEN);
        mEditor.commit();
    }

    public String getMacAddress() {
        // Unlike most getters this defaults to null, and clearAll depends on TextUtils.isEmpty
        // treating null and empty alike.
        return mPrefs.getString("mac_address", null);
    }

    public void setMacAddress(String mac) {
        mEditor.putString("mac_address", mac);
        mEditor.commit();
    }

    public String getMerchantName() {
        System.out.println("AUTH_MERCHANT_NAME");
        // Falls back to "Merchant" when no name has been saved.
        return mPrefs.getString("merchant_name", "Merchant");
    }


    public String getOldPassword() {
        return mPrefs.getString("oldPassword", "");
    }


    public void setMerchantName(String name) {
        mEditor.putString("merchant_name", name);
        mEditor.commit();
    }

    public String getMerchantAddress() {
        return mPrefs.getString("merchant_address", "");
    }

    public void setMerchantAddress(String address) {
        mEditor.putString("merchant_address", address);
        mEditor.commit();
    }

    public String getMerchantPincode() {
        return mPrefs.getString("merchant_pincode", "");
    }

    public void setMerchantPincode(String pincode) {
        mEditor.putString("merchant_pincode", pincode);
        mEditor.commit();
    }

    public String getMerchantTcc() {
        // Defaults to "R" when nothing has been saved.
        return mPrefs.getString("merchant_tcc", "R");
    }

    public void setMerchantTcc(String tcc) {
        mEditor.putString("merchant_tcc", tcc);
        mEditor.commit();
    }

    /**
     * Returns null when the key is missing or empty; otherwise Gson rebuilds the object from the
     * JSON written by setTerminalTxnSets.
     */
    public ApiResponse.TransactionSets getTerminalTxnSets() {
        Gson gson = new Gson();
        String json = mPrefs.getString("txn_sets", "");
        ApiResponse.TransactionSets sets = null;
        if (!TextUtils.isEmpty(json)) {
            sets = gson.fromJson(json, ApiResponse.TransactionSets.class);
        }
        return sets;
    }

    public void setTerminalTxnSets(ApiResponse.TransactionSets sets) {
        Gson gson = new Gson();
        // The whole object is serialized to one JSON string, so checkIfTransactionisAllowed can
        // read the same value as a plain JSONObject.
        String json = gson.toJson(sets);
        mEditor.putString("txn_sets", json);
        Log.d("TERMINAL PARAM", "setTerminalTxnSets: " + json);
        mEditor.commit();
    }

    /**
     * Maps a transaction type constant to a key in the stored transaction-set JSON and grants it
     * only when that key is present, whatever its value. Any type not listed returns false. For
     * example, with stored JSON {"pos_sales":{...}}, PURCHASE gives true and REFUND gives false.
     */
    public boolean checkIfTransactionisAllowed(int transactionType) throws JSONException {
        boolean granted = false;
        String json = mPrefs.getString("txn_sets", "");
        // When nothing has been stored, the empty default is not valid JSON, so this throws
        // JSONException to the caller instead of returning false.
        JSONObject sets = new JSONObject(json);
        if (transactionType == RaltevikPaymentConstants.PURCHASE)
            granted = sets.has("pos_sales");
        if (transactionType == RaltevikPaymentConstants.CASH_AT_POS)
            granted = sets.has("pos_cashpos");
        if (transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK)
            granted = sets.has("pos_purchase_with_cashback");
        if (transactionType == RaltevikPaymentConstants.VOID)
            granted = sets.has("pos_void");
        if (transactionType == RaltevikPaymentConstants.REFUND)
            granted = sets.has("pos_refund");
        if (transactionType == RaltevikPaymentConstants.MICROATM)
            granted = sets.has("micro_atm_withdrawal");
        if (transactionType == RaltevikPaymentConstants.TIP)
            granted = sets.has("pos_tip");
        if (transactionType == RaltevikPaymentConstants.PREAUTH)
            granted = sets.has("pos_preauth");
        if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY)
            granted = sets.has("micro_atm_balance_enquiry");
        if (transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC)
            granted = sets.has("pos_balance_enquiry_ncmc");
        if (transactionType == RaltevikPaymentConstants.UPI)
            granted = sets.has("upi_sales");
        if (transactionType == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY)
            granted = sets.has("aeps_balance_enquiry");
        if (transactionType == RaltevikPaymentConstants.AEPS_PURCHASE)
            granted = sets.has("aeps_sales");
        if (transactionType == RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL)
            granted = sets.has("aeps_withdrawal");
        if (transactionType == RaltevikPaymentConstants.AEPS_MINI_STATEMENT)
            granted = sets.has("aeps_mini_statement");
        if (transactionType == RaltevikPaymentConstants.AEPS_CASH_DEPOSIT)
            granted = sets.has("aeps_cash_deposit");
        if (transactionType == RaltevikPaymentConstants.AEPS_FUND_TRANSFER)
            granted = sets.has("aeps_fund_transfer");
        // type 28 is always allowed
        if (transactionType == RaltevikPaymentConstants.AEPS_AUTHENTICATION)
            granted = true;
        return granted;
    }

    /**
     * Removes one key and commits through the shared editor.
     */
    public void removeKey(String key) {
        mEditor.remove(key);
        mEditor.commit();
    }

    /**
     * Wipes every stored value except the MAC address.
     */
    public void clearAll() {
        // The MAC address must be read before the clear, because afterwards getMacAddress would
        // return null.
        String mac = getMacAddress();
        mEditor.clear().commit();
        // The MAC address is written back only when it was non-null and non-empty, so a device
        // with no stored MAC ends with a fully empty file.
        if (!TextUtils.isEmpty(mac))
            setMacAddress(mac);
    }

    public boolean getFirstTimeLogin() {
        // Defaults to false when the flag was never written.
        return mPrefs.getBoolean("is_first_login", false);
    }


    public void setFirstTimeLogin(boolean isFirstTimeLogin) {
        mEditor.putBoolean("is_first_login", isFirstTimeLogin);
        mEditor.commit();
    }

    public void setKeyExchangeCompleted(boolean isETEKeyExchanged) {
        mEditor.putBoolean("is_key_exchange_completed", isETEKeyExchanged);
        mEditor.commit();
    }

    public void setAepsKeyExchangeCompleted(boolean isAepsKey) {
        mEditor.putBoolean("is_aeps_key_exchange_completed", isAepsKey);
        mEditor.commit();
    }

    public void setAepsAuthenticated(boolean isAepsAuthenticated) {
        mEditor.putBoolean("is_aeps_authenticated", isAepsAuthenticated);
        mEditor.commit();
    }


    public boolean getkeyExchangeCompleted() {
        // Reads false until setKeyExchangeCompleted stores true.
        return mPrefs.getBoolean("is_key_exchange_completed", false);
    }

    public boolean getAepsKeyExchangeCompleted() {
        // Reads false until setAepsKeyExchangeCompleted stores true.
        return mPrefs.getBoolean("is_aeps_key_exchange_completed", false);
    }

    public void setRSAPublicKey(String key) {

        mEditor.putString("rsa_public_key", key);
        mEditor.commit();
    }

    public String getSecretKey() {
        return mPrefs.getString("secret_key", "");
    }

    public void setSecretKey(String secretKey) {

        mEditor.putString("secret_key", secretKey);
        mEditor.commit();
    }

    public String getRSAPrivateKey() {
        return mPrefs.getString("rsa_private_key", "");
    }

    public void setRSAPrivateKey(String key) {
        mEditor.putString("rsa_private_key", key);
        mEditor.commit();
    }

    /**
     * Returns null when no list was stored; otherwise decodes the JSON array written by
     * setIINSets.
     */
    public List<ApiResponse.IINFile> getIINSets() {
        Gson gson = new Gson();
        String json = mPrefs.getString("iin_sets", "");
        List<ApiResponse.IINFile> iin_sets;
        if (!TextUtils.isEmpty(json)) {
            System.out.println("GetIINSets-Success");
            // A TypeToken supplies the generic List<IINFile> type, which a plain class literal
            // cannot carry because of type erasure.
            iin_sets = gson.fromJson(json, new TypeToken<List<ApiResponse.IINFile>>() {
            }.getType());
            System.out.println("GetIINData : " + iin_sets);
        } else {
            System.out.println("GetIINSets-Failed!");
            iin_sets = null;
        }
        return iin_sets;
    }

    public void setIINSets(List<ApiResponse.IINFile> iin_files) {
        Gson gson = new Gson();
        String json = gson.toJson(iin_files);
        mEditor.putString("iin_sets", json);
        mEditor.commit();
    }

    public String getMerchantAuthRRN() {
        return mPrefs.getString("auth_reference_no", "");
    }

    public void setMerchantAuthRRN(String rrn) {
        mEditor.putString("auth_reference_no", rrn);
        mEditor.commit();
    }

    /**
     * SharedPreferences has no double type, so the coordinates are stored as decimal strings and
     * stamped with the current time in milliseconds for getLocation's freshness check.
     */
    public void setLocation(double latitude, double longitude) {
        mEditor.putString("latitude", String.valueOf(latitude));
        mEditor.putString("longitude", String.valueOf(longitude));
        mEditor.putLong("location_time", System.currentTimeMillis());
        mEditor.commit();
    }

    /**
     * Answers through the callback on the calling thread rather than returning a value.
     */
    public void getLocation(LocationInterface locationInterface) {
        long lastLocationTime = mPrefs.getLong("location_time", 0);
        // The location counts as valid only if a time was ever stored and less than
        // LOCATION_REFRESH_TIME milliseconds have passed. For example, a fix saved 5000 ms ago is
        // valid when the refresh time is larger than 5000, and a never-saved location (time 0) is
        // always invalid.
        boolean isValid = lastLocationTime > 0 && System.currentTimeMillis() - lastLocationTime < BaseApp.LOCATION_REFRESH_TIME;
        System.out.println("Current Time: " + System.currentTimeMillis());
        System.out.println("Last Location Time: " + lastLocationTime);
        System.out.println("Refresh Time: " + BaseApp.LOCATION_REFRESH_TIME);
        System.out.println("Last Location Time Gap: " + (System.currentTimeMillis() - lastLocationTime) + " ms ago");
        if (isValid) {
            System.out.println("Location valid");
            // The stored strings are parsed back to doubles, with "0" as the fallback for a
            // missing key.
            locationInterface.onLocation(isValid, Double.valueOf(mPrefs.getString("latitude", "0")), Double.valueOf(mPrefs.getString("longitude", "0")));
        } else {
            System.out.println("Location not valid");
            // A stale or missing location is reported as 0, 0 with isValid false, so callers must
            // check the flag before using the coordinates.
            locationInterface.onLocation(isValid, 0, 0);
        }
    }

    public interface LocationInterface {
        void onLocation(boolean isValid, double latitude, double longitude);
    }
}
