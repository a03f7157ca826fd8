package in.raltevik.payment.sdk;

/**
 * One entry of the dashboard totals: the volume in rupees, the number of transactions and of voids.
 */
public class TransactionAggregateResponse {
    public double total_volume;
    public Integer count;
    public Integer total_void;
}
