package in.raltevik.payment.sdk;

/**
 * Body of the batch summary and EOD detailed report calls, handed to PrinterManager as fetched.
 */
public class ChargeSlipDetailedReport {
}
