/*
 * Carries the details of one transaction's charge slip as a plain mutable bean. Every private
 * field has exactly one public getter and one setter, and each accessor reads or writes its field
 * directly, with no validation, conversion or side effects. All fields except batch_no and the two
 * boolean flags are Strings, so amounts, dates, codes and identifiers keep whatever text the
 * caller supplied. Nothing in the class fills the fields itself. An object starts from the
 * implicit no-argument constructor with Strings null, batch_no 0 and both flags false until its
 * setters are called.
 */
package in.raltevik.payment.sdk;

public class ChargeSlipResponse {
    /**
     * Fields are snake_case and each accessor keeps that name after its get, set or is prefix.
     * Bean property names derived from the accessors (getAgent_id gives agent_id, isIs_pin_entered
     * gives is_pin_entered) therefore match the field names, with amount_text the one exception,
     * exposed as the property amount.
     */
    private String agent_id;
    private String network;
    private String bank_name;
    /**
     * This and the other amount fields (transaction_amount, other_amount, balance, ac_balance) are
     * text rather than numbers. The setters accept any string, including null or an empty one, so
     * code that adds or compares them has to parse them first and handle a failed parse.
     */
    private String total_amount;
    private String upi_vpa;
    private String auth_code;
    /**
     * time, date and created_at are three independent strings; no accessor keeps them consistent
     * with each other, so a caller that sets one must set the others itself.
     */
    private String time;
    private String transaction_amount;
    private String tvr;
    /**
     * card_number and masked_pan are stored separately; neither setter derives or updates the
     * other, so each holds only the value it was given.
     */
    private String card_number;
    private String tid;
    private String bm_rrn;
    /**
     * ac_balance and balance are two separate fields with their own accessor pairs; writing one
     * leaves the other unchanged.
     */
    private String ac_balance;
    private String aid;
    private String bc_location;
    private String date;
    private String stan;
    private String merchant_vpa_id;
    private String transaction_type;
    private String terminal_name;
    private String mini_statement;
    private String amount_text;
    private String mid;
    private String tc;
    private String app_version;
    private String balance;
    private String tsi;
    /**
     * aadhaar_number and customer_aadhar are distinct fields with distinct accessors and are never
     * copied into each other here.
     */
    private String aadhaar_number;
    private String other_amount;
    private String pincode;
    private String card_application_name;
    private String app_name;
    /**
     * Held as a plain String like every other field; no accessor masks or clears it.
     */
    private String logintoken;
    /**
     * The only int field, so a slip whose batch number was never set reads 0, which cannot be told
     * apart from an explicit setBatch_no(0).
     */
    private int batch_no;
    private String merchant_name;
    private String address;
    private String payer_vpa_id;
    /**
     * Primitive boolean, so the flag reads false both when it was set to false and when it was
     * never set; the same holds for is_balance_exipired.
     */
    private boolean is_pin_entered;
    private String city;
    /**
     * Its accessors are get_id and set_id, with the underscore right after the prefix.
     */
    private String _id;
    private String response_description;
    private String state;
    private String invoice_number;
    private String masked_pan;
    private String rrn;
    /**
     * transaction_status, status and response_description are separate strings; this class does
     * not tie any of them to another or restrict them to a set of values.
     */
    private String transaction_status;
    private String payfac_name;
    private String money_add_source;
    private String card_holder_name;
    private String bc_name;
    private String status;
    private String card_type;
    private String created_at;
    private String payment_method;
    private String transaction_group;
    private String version;
    private String customer_aadhar;
    private boolean is_balance_exipired;
    private String uidai_auth_code;

    public String getAc_balance() {
        return ac_balance;
    }

    /**
     * Stores the argument as given, with no null check, trimming or format check. Every setter in
     * this class behaves the same way, so input checking belongs to the caller.
     */
    public void setAc_balance(String ac_balance) {
        this.ac_balance = ac_balance;
    }
    /**
     * The accessor keeps the field's "is" prefix and adds another, giving isIs_.
     */
    public boolean isIs_balance_exipired() {
        return is_balance_exipired;
    }

    public void setIs_balance_exipired(boolean is_balance_exipired) {
        this.is_balance_exipired = is_balance_exipired;
    }

    public String getTerminal_name() {
        return terminal_name;
    }

    public void setTerminal_name(String terminal_name) {
        this.terminal_name = terminal_name;
    }
    public String getMini_statement() {
        return mini_statement;
    }

    /**
     * The mini statement is held as a single string; any line or entry structure inside it is up
     * to the code that sets and reads it.
     */
    public void setMini_statement(String mini_statement) {
        this.mini_statement = mini_statement;
    }
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
    /**
     * merchant_vpa_id, payer_vpa_id and upi_vpa are three separate fields; none is derived from
     * the others.
     */
    public String getMerchant_vpa_id() {
        return merchant_vpa_id;
    }

    public void setMerchant_vpa_id(String merchant_vpa_id) {
        this.merchant_vpa_id = merchant_vpa_id;
    }

    /**
     * Its setter is declared further down, after the pincode accessors, rather than next to this
     * getter.
     */
    public String getPayer_vpa_id() {
        return payer_vpa_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setPayer_vpa_id(String payer_vpa_id) {
        this.payer_vpa_id = payer_vpa_id;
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
     * Returns 0 when no batch number has been set.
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
    /**
     * This pair is named getAmount and setAmount but reads and writes amount_text.
     */
    public String getAmount() {
        return amount_text;
    }

    /**
     * No setAmount_text exists, so this setter is the only way to fill amount_text and getAmount
     * the only way to read it.
     */
    public void setAmount(String amount_text) {
        this.amount_text = amount_text;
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
    /**
     * A bean-style introspector derives the property name _id from this getter, matching the
     * field.
     */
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
     * The doubled prefix means an introspector reports the property is_pin_entered, matching the
     * field, rather than pin_entered.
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

    public String getBank_name() {
        return bank_name;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getCustomer_aadhar() {
        return customer_aadhar;
    }

    public void setCustomer_aadhar(String customer_aadhar) {
        this.customer_aadhar = customer_aadhar;
    }
}
