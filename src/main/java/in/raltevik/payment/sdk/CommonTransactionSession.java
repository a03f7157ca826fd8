/*
 * Holds the state of one card transaction as public fields, which other code fills in directly,
 * and turns the fields that have values into string key/value pairs for a caller. getResultData
 * only reads the fields, so its map reflects whatever has been set when it runs.
 */
package in.raltevik.payment.sdk;

import android.text.TextUtils;

import java.util.HashMap;

public class CommonTransactionSession {

    public String responseCode;
    public String responseDescription;
    public String mobileNumber;
    public String time;
    public String date;
    public boolean isPinEntered;
    public String cardNumber;
    public String cardSequenceNumber;
    public int cardType;
    public String serviceCodeCondition;
    public boolean isFallback;

    public String expiryDate;
    public String ksn;
    public byte[] pinBlockData;
    public String transactionId;
    public String auth_reference_no;
    public String approvalCode;
    public String response_status;
    public String rrn;
    public String tc;
    public ApiRequest apiRequest;
    public double accountBalance;
    public String balance_identifier;
    public boolean isHostApproved;
    public String tsi;
    public String tvr;
    public String device_serial_no;
    public String track1;
    public String track2;
    public String chargeSlipUrl;
    public long amount;
    public long otherAmount;
    public String txnDateTime;
    public String network;
    /**
     * Starts as E1 and keeps that value unless other code assigns this field.
     */
    public String reversalResponseCode = "E1";
    public String void_amount;
    public int transactionType;
    public boolean isSignature;
    public boolean isOfflineApproved = false;
    public boolean isOfflinePin;
    public boolean isPinBypass;
    public boolean hasScripts;
    public byte[] scriptResults;
    public String issuerScripts;
    public String tid;

    public String response_code;
    public String balance_enq_amount;
    public double topupAmount;
    public boolean mpos = false;
    public String mini_statement;

    /**
     * Builds a new map on each call. A key is present only when its source field has a value,
     * except pin_verified_status, which is written as true or false every time. Text fields are
     * tested with TextUtils.isEmpty, so null and empty strings are both skipped. rrn and
     * transactionId are tested only for null, so an empty string for either is still written.
     */
    public HashMap<String,String> getResultData(){
        HashMap<String,String> hashMap = new HashMap<>();
        if (this.isPinEntered){
            hashMap.put("pin_verified_status","true");
        } else {
            hashMap.put("pin_verified_status", "false");
        }
        if (this.rrn != null){
            hashMap.put("rrn",this.rrn);
        }
        if (this.transactionId != null){
            hashMap.put("transaction_id", this.transactionId);
        }
        if (!TextUtils.isEmpty(this.cardNumber)){
            // The card number is passed through Utils.getMaskedPan, not copied as it is, so the
            // map never carries the field's raw value.
            hashMap.put("masked_pan",Utils.getMaskedPan(this.cardNumber));
        }
        if (!TextUtils.isEmpty(this.tc)){
            hashMap.put("tc",this.tc);
        }
        if (!TextUtils.isEmpty(this.txnDateTime)){
            hashMap.put("datetime", this.txnDateTime);
        }
        if (!TextUtils.isEmpty(this.expiryDate)){
            hashMap.put("expiry_date",this.expiryDate);
        }
        if (!TextUtils.isEmpty(this.tvr)){
            hashMap.put("tvr", this.tvr);
        }
        if (!TextUtils.isEmpty(this.tsi)){
            hashMap.put("tsi", this.tsi);
        }
        if (!TextUtils.isEmpty(this.approvalCode)){
            hashMap.put("approval_code", this.approvalCode);
        }
        if (!TextUtils.isEmpty(this.network)){
            hashMap.put("network", this.network);
        }
        // Balance keys appear only for a balance above zero, so zero or a negative value leaves
        // out account_balance, balance_identifier and balance_amount. For example, 1250.5 is
        // written as the text 1250.5.
        if (this.accountBalance > 0) {
            hashMap.put("account_balance", String.valueOf(this.accountBalance));
            // One of the two puts below replaces this entry, so balance_identifier ends as the
            // identifier itself, or as an empty string when the identifier is null or empty.
            hashMap.put("balance_identifier", String.valueOf(this.balance_identifier));
            if (this.balance_identifier !=null && !this.balance_identifier.isEmpty()){
                hashMap.put("balance_identifier", this.balance_identifier);
            } else {
                hashMap.put("balance_identifier", "");
            }
            if (this.balance_enq_amount != null)
                hashMap.put("balance_amount", this.balance_enq_amount);
        }

        // Each apiRequest key has its own null check on apiRequest, so a session with no request
        // object yields none of these keys.
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.card_application_name)){
            hashMap.put("card_application_name", this.apiRequest.card_application_name);
        }
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.card_holder_name)){
            hashMap.put("card_holder_name", this.apiRequest.card_holder_name);
        }
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.app_version)){
            hashMap.put("app_version", this.apiRequest.app_version);
        }
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.card_type)){
            hashMap.put("card_type", this.apiRequest.card_type);
        }
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.transaction_type)){
            hashMap.put("transaction_type", this.apiRequest.transaction_type);
        }
        if (this.apiRequest != null && !TextUtils.isEmpty(this.apiRequest.aid)){
            hashMap.put("aid", this.apiRequest.aid);
        }
        // A null apiRequest skips this key; otherwise the amount is written in the text form that
        // String.valueOf gives for its type.
        if (this.apiRequest != null && !TextUtils.isEmpty(String.valueOf(this.apiRequest.amount))){
            hashMap.put("amount", String.valueOf(this.apiRequest.amount));
        }
        // void_amount is read from this session, not from apiRequest.
        if (!TextUtils.isEmpty(void_amount)){
            hashMap.put("void_amount", void_amount);
        }
        return hashMap;
    }
}
