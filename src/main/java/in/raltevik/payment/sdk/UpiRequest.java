/*
 * Collects the fields of a UPI payment request, with every value including amount and coordinates
 * held as a package-private string, plus ten free custom fields.
 */
package in.raltevik.payment.sdk;

public class UpiRequest {

    String tid;
    String payment_method;
    String network;
    String transaction_group;
    String app_version;
    String latitude;
    String longitude;
    String payRequestId;
    String amount;
    String transaction_type;
    String receipt_id;
    String CRN_U;
    String custom_field1;
    String custom_field2;
    String custom_field3;
    String custom_field4;
    String custom_field5;
    String custom_field6;
    String custom_field7;
    String custom_field8;
    String custom_field9;
    String custom_field10;

}
