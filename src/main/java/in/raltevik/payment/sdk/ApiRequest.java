/*
 * A plain data holder for a request: it has only public, mutable fields and no methods or checks.
 * Every field uses a reference type (String, Double, Boolean or the nested IsoData), so a field
 * that was never set stays null rather than taking a primitive default. Callers fill in only the
 * fields a given call needs.
 */
package in.raltevik.payment.sdk;

public class ApiRequest {
    public String auth_reference_no;
    public String device_serial_no;
    public String device_type;
    public String tid;
    public String mobile_number;
    public String card_holder_name;
    public String receipt_id;
    public String username;
    public String mid;
    public String data;
    public String kin;
    public String rdsld;
    public String rdsVer;
    public String mi;
    public String authKey;
    public String hashed_pan;
    public String hashed_aadhar;
    public String virtualID;
    /**
     * A Double rather than a double, so a missing amount stays null, not 0.0; the same holds for
     * topup_amount, other_amount and available_balance.
     */
    public Double amount;
    /**
     * A Boolean wrapper has three states (true, false or null when unset), unlike a primitive
     * boolean, which would default to false; this holds for every flag here.
     */
    public Boolean is_cvm_signature;
    public Boolean is_pin_entered;
    public String latitude;
    public String longitude;
    public String mobile;
    public String network;
    public String password;
    public Boolean is_offline;
    public String publickey;
    public String srno;
    public String imei_number;
    public String aid;
    public String transaction_certificate;
    public String tsi;
    public String tvr;
    public String money_add_source;
    public String masked_pan;
    public String masked_aadhar;
    public String masked_bin;
    public String transaction_id;
    public String CRN_U;
    public String script_results;
    public String card_type;
    /**
     * Holds the DE-named fields as a group; it stays null unless a caller builds and assigns an
     * IsoData.
     */
    public IsoData iso_data;
    public String card_application_name;
    public String app_version;
    public String operating_system;
    public String BankName;
    public String payRequestId;
    public Boolean is_card_fallback;
    public String otp;
    public String beneficiary_aadhaar_number;
    public String beneficiary_name;
    public String beneficiary_bank_name;
    public Double topup_amount;
    public Double other_amount;
    public Double available_balance;
    public String custom_field1;
    public String custom_field2;
    public String custom_field3;
    public String custom_field4;
    public String custom_field5;
    public String custom_field6;
    public String custom_field7;
    public String custom_field8;
    public String custom_field9;
    public String custom_field10;
    public String txnsets;
    public String payment_method;
    public String transaction_type;
    public String transaction_origin_ip;
    public String transaction_group;

    /**
     * A non-static inner class, so code outside ApiRequest can create one only through an existing
     * ApiRequest instance, as in request.new IsoData(). All its fields are Strings that start as
     * null.
     */
    public class IsoData {
        public String DE0;
        public String DE02;
        public String DE03;
        public String DE04;
        public String DE07;
        public String DE11;
        public String DE12;
        public String DE13;
        public String DE14;
        public String DE18;
        public String DE23;
        public String DE25;
        public String DE22;
        public String DE35;
        public String DE38;
        public String DE39;
        public String DE41;
        public String DE48;
        public String DE45;
        public String DE49;
        public String DE52;
        public String DE54;
        public String DE60;
        public String DE55;
        public String DE61;
        public String DE106;
        public String DE111;
        public String DE40;
        public String ksn;
    }
}
