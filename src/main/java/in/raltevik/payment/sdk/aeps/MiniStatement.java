/*
 * Holds one mini-statement record as plain mutable values: all fields but two are strings, and
 * each field has a getter and a setter that read or assign it directly. No method validates,
 * formats or relates one field to another, so callers fill the object field by field and read it
 * back the same way. With no declared constructor, a new instance starts with every string null,
 * batch_no at 0 and is_pin_entered false.
 */
package in.raltevik.payment.sdk.aeps;

public class MiniStatement {

    /**
     * Fields keep their snake_case names, and each accessor is built from that name.
     */
    private String merchant_vpa;
    /**
     * merchant_vpa, payer_vpa and upi_vpa are independent strings, and setting one never fills
     * another.
     */
    private String payer_vpa;
    private String version;
    private String bc_name;
    private String bc_location;
    private String agent_id;
    /**
     * aadhaar_number and customer_aadhar are two unrelated fields with different spellings. A
     * value set through one is never visible through the other.
     */
    private String aadhaar_number;
    /**
     * transaction_status and status are separate fields, and response_description is a third
     * free-text field, so no single field in this class holds the outcome on its own.
     */
    private String transaction_status;
    private String uidai_auth_code;
    private String stan;
    /**
     * Amounts such as transaction_amount, total_amount, amount and other_amount are kept as text,
     * so no rounding or numeric check happens here. A value like 100.50 comes back exactly as it
     * was set, and any sum must be computed by the caller after parsing.
     */
    private String transaction_amount;
    private String mid;
    private String address;
    private String aid;
    private String app_name;
    private String tvr;
    /**
     * card_number and masked_pan are stored side by side, and this class applies no masking, so
     * whatever string is set is returned unchanged.
     */
    private String card_number;
    private String card_type;
    private String total_amount;
    private String merchant_name;
    private String tid;
    private String transaction_type;
    private String network;
    private String masked_pan;
    /**
     * batch_no is the only int field, so a record never given a batch reports 0, which cannot be
     * told apart from a real batch 0.
     */
    private int batch_no;
    private String invoice_number;
    /**
     * date, time and created_at are plain strings with no format enforced, so ordering records by
     * them depends on the format the caller chose when setting them.
     */
    private String date;
    private String time;
    private String amount;
    private String auth_code;
    private String rrn;
    private String bank_name;
    /**
     * logintoken is held in the record like any other field and is returned by its getter exactly
     * as stored.
     */
    private String logintoken;
    private String bm_rrn;
    private String transaction_group;
    /**
     * The leading underscore of _id carries into its accessors, which gives get_id and set_id.
     */
    private String _id;
    private String payfac_name;
    private String response_description;
    private String status;
    private String payment_method;
    private String tsi;
    private String card_application_name;
    private String created_at;
    private String upi_vpa;
    private String money_add_source;
    private String other_amount;
    /**
     * is_pin_entered is the only boolean and starts false. Its getter is named isIs_pin_entered
     * because the is prefix is added in front of the full field name.
     */
    private boolean is_pin_entered;
    private String card_holder_name;
    private String app_version;
    private String tc;
    private String customer_aadhar;


    /**
     * Every setter assigns its argument directly with no null check, so passing null clears a
     * field and the matching getter then returns null.
     */
    public String getMerchant_vpa() {
        return merchant_vpa;
    }

    public void setMerchant_vpa(String merchant_vpa) {
        // Java strings are immutable, so keeping the caller's reference means the caller cannot
        // alter this record afterwards except through a setter.
        this.merchant_vpa = merchant_vpa;
    }

    public String getPayer_vpa() {
        return payer_vpa;
    }

    public void setPayer_vpa(String payer_vpa) {
        this.payer_vpa = payer_vpa;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public String getBc_name() {
        return bc_name;
    }

    public void setBc_name(String bc_name) {
        this.bc_name = bc_name;
    }

    public String getBc_location() {
        return bc_location;
    }

    public void setBc_location(String bc_location) {
        this.bc_location = bc_location;
    }

    public String getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(String agent_id) {
        this.agent_id = agent_id;
    }

    public String getAadhaar_number() {
        return aadhaar_number;
    }

    public void setAadhaar_number(String aadhaar_number) {
        this.aadhaar_number = aadhaar_number;
    }

    public String getTransaction_status() {
        return transaction_status;
    }

    public void setTransaction_status(String transaction_status) {
        this.transaction_status = transaction_status;
    }

    public String getUidai_auth_code() {
        return uidai_auth_code;
    }

    public void setUidai_auth_code(String uidai_auth_code) {
        this.uidai_auth_code = uidai_auth_code;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getTransaction_amount() {
        return transaction_amount;
    }

    public void setTransaction_amount(String transaction_amount) {
        this.transaction_amount = transaction_amount;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getMerchant_name() {
        return merchant_name;
    }

    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public void setTransaction_type(String transaction_type) {
        this.transaction_type = transaction_type;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getMasked_pan() {
        return masked_pan;
    }

    public void setMasked_pan(String masked_pan) {
        this.masked_pan = masked_pan;
    }

    /**
     * Returns a primitive, so unlike the string getters it never yields null.
     */
    public int getBatch_no() {
        return batch_no;
    }

    public void setBatch_no(int batch_no) {
        this.batch_no = batch_no;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }



    public String getLogintoken() {
        return logintoken;
    }

    public void setLogintoken(String logintoken) {
        this.logintoken = logintoken;
    }

    public String getBm_rrn() {
        return bm_rrn;
    }

    public void setBm_rrn(String bm_rrn) {
        this.bm_rrn = bm_rrn;
    }

    public String getTransaction_group() {
        return transaction_group;
    }

    public void setTransaction_group(String transaction_group) {
        this.transaction_group = transaction_group;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPayfac_name() {
        return payfac_name;
    }

    public void setPayfac_name(String payfac_name) {
        this.payfac_name = payfac_name;
    }

    public String getResponse_description() {
        return response_description;
    }

    public void setResponse_description(String response_description) {
        this.response_description = response_description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getTsi() {
        return tsi;
    }

    public void setTsi(String tsi) {
        this.tsi = tsi;
    }

    public String getCard_application_name() {
        return card_application_name;
    }

    public void setCard_application_name(String card_application_name) {
        this.card_application_name = card_application_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpi_vpa() {
        return upi_vpa;
    }

    public void setUpi_vpa(String upi_vpa) {
        this.upi_vpa = upi_vpa;
    }

    public String getMoney_add_source() {
        return money_add_source;
    }

    public void setMoney_add_source(String money_add_source) {
        this.money_add_source = money_add_source;
    }

    public String getOther_amount() {
        return other_amount;
    }

    public void setOther_amount(String other_amount) {
        this.other_amount = other_amount;
    }

    /**
     * An unset flag reads as false here, the same as an explicit false, so a caller cannot tell
     * whether it was ever set.
     */
    public boolean isIs_pin_entered() {
        return is_pin_entered;
    }

    public void setIs_pin_entered(boolean is_pin_entered) {
        this.is_pin_entered = is_pin_entered;
    }

    public String getCard_holder_name() {
        return card_holder_name;
    }

    public void setCard_holder_name(String card_holder_name) {
        this.card_holder_name = card_holder_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    /**
     * These accessors sit after tc although bank_name is declared after rrn. Accessor order in the
     * class has no effect on behavior.
     */
    public String getBank_name() {
        return bank_name;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getCustomer_aadhar() {
        return customer_aadhar;
    }

    /**
     * The last accessor pair. A new field needs its own getter and setter following the same
     * pattern, since nothing here generates them.
     */
    public void setCustomer_aadhar(String customer_aadhar) {
        this.customer_aadhar = customer_aadhar;
    }
}
