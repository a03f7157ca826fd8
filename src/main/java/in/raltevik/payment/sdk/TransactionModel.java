/*
 * Holds one transaction record whose snake-case fields TransactionListAdapter reads for display,
 * including amounts, settlement figures, status and card details. The Boolean fields are wrapper
 * objects and can be null when a value is absent.
 */
package in.raltevik.payment.sdk;

public class TransactionModel {

    double amount;
    String created_at;
    String rrn;
    String status;
    String transaction_type;
    String card_holder_name;
    String _id;
    String auth_code;
    String aid;
    String payment_method;
    String card_type;
    String network;
    String card_application_name;
    double net_payment;
    String settlement_date;
    double total_mdr;
    double service_fee;
    double total_tax;
    double merchant_incentive;
    double other_amount;
    String response_code;
    String masked_pan;
    String tid;
    Boolean is_reversed;
    String message;
    String transaction_group;
    Boolean is_settled;
    Boolean is_hold;
    String transaction_certificate;
    String response_description;
    String script_results;
    double min_util_fee;
}
