/*
 * A plain data holder for a response. Its nested types describe terminals, their IIN entries and
 * which transaction types each terminal allows. Field types set the default when a value is
 * absent: the primitive booleans read false, and reference fields read null.
 */
package in.raltevik.payment.sdk;

import java.util.List;

public class ApiResponse {
    public String response_status;
    public String response_code;
    public String response_description;
    public String error;
    /**
     * A primitive boolean, so an unset value reads as false and can't be told apart from an
     * explicit false; the same holds for is_aadhar_required and aeps_twofactorauth.
     */
    public boolean is_first_login;
    public List<Terminals> terminals;
    public String vpa_id;
    public String status;
    public String balance;
    public boolean is_aadhar_required;
    public String authKey;
    public String date;
    public String time;
    public String qr_code_url;
    public String rrn;
    public String transaction_id;
    public IsoData iso_data;
    public String encrypteddata;
    public String merchant_name;
    public String auth_reference_no;
    public String merchant_mcc;
    public String website;
    public String created_at;
    public String phone_number;

    public boolean aeps_twofactorauth;

    public String mobile_number;

    public String whatsapp_number;

    public String email;

    public class IsoData {
        public String DE38;
        public String DE39;
        public String DE54;
        public String DE55;
        public String DE98;
    }

    /**
     * The only nested type here with an accessor; getIIN returns the IIN field as it is, or null
     * if it was never set.
     */
    public class IINFile {
        public String IIN;
        public String BankName;
        public String logo;

        public String getIIN() {
            return IIN;
        }
    }

    public class Terminals {
        public String id;
        public String tid;
        /**
         * A list field that shares its name with the IINFile class; it stays null until a value is
         * assigned.
         */
        public List<IINFile> IINFile;
        public String mid;
        public boolean is_key_exchange_completed;
        public boolean is_aeps_key_exchange_completed;
        public String terminal_cpid;
        public String terminal_name;
        public TransactionSets txn_sets;
        public String upiVPA;
        public String upiQrcodeurl;
    }

    /**
     * Each flag starts at false, so a TransactionSets built by normal construction reads false for
     * any flag that nothing overwrites, unlike the null-starting wrappers in the other types. A
     * flag can still become null if null is assigned to it.
     */
    public class TransactionSets {
        public Boolean pos_sales = false;
        public Boolean pos_cashpos = false;
        public Boolean pos_void = false;
        public Boolean pos_refund = false;
        public Boolean upi_sales = false;
        public Boolean micro_atm_withdrawal = false;
        public Boolean micro_atm_balance_enquiry = false;
        public Boolean aeps_withdrawal = false;
        public Boolean aeps_balance_enquiry = false;
        public Boolean aeps_mini_statement = false;
        public Boolean aeps_sales = false;
    }
}
