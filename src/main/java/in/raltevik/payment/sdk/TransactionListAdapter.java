/*
 * Shows a list of TransactionModel records as rows of raltevik_transaction_list_item, each with
 * RRN, a coloured status badge, a rupee amount, a date shown in India time, a description and a
 * card-network or UPI icon. Every position is given its own view type, so a recycled row only ever
 * comes back for the position it was built for, and all data is bound once, when that row is first
 * inflated. The showSettledData flag switches the amount to net_payment and the date to
 * settlement_date when those values are usable.
 */
package in.raltevik.payment.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionListAdapter extends BaseAdapter {

    /**
     * Held by reference, so getCount and getItem read the caller's list as it currently is.
     */
    ArrayList<TransactionModel> transactionModels;
    Context mContext;
    /**
     * Defaults to false, which shows the gross amount and the creation time.
     */
    Boolean showSettledData = false;
    /**
     * These view fields are overwritten for each newly inflated row and only point at the row
     * being built in the current getView call.
     */
    ImageView transactionImage;
    TextView transactionRRN, transactionDescription, transactionDate, transactionAmount;
    LinearLayout transactionStatus;
    TextView transactionStatusText, bycard;
    public TransactionListAdapter(ArrayList<TransactionModel> transactionModels, Context mContext) {
        this.transactionModels = transactionModels;
        this.mContext = mContext;
        InfoClass infoClass = new InfoClass();
        System.out.println(infoClass.hash);
    }

    @Override
    public int getCount() {
        return transactionModels.size();
    }

    @Override
    public TransactionModel getItem(int position) {
        return transactionModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // BaseAdapter needs at least one view type, so an empty list still reports 1 rather than
        // 0.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // The position is used as the view type, so the list never hands this row a view built for
        // a different transaction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionModel transactionModel = getItem(position);
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        // Binding happens only when the view is new, because a recycled view has the same type and
        // therefore already shows this position's data.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.raltevik_transaction_list_item, parent, false);
            transactionImage = convertView.findViewById(R.id.transactionImage);
            transactionRRN = convertView.findViewById(R.id.transactionRRN);
            transactionDescription = convertView.findViewById(R.id.transactionDescription);
            transactionDate = convertView.findViewById(R.id.transactionDate);
            transactionAmount = convertView.findViewById(R.id.transactionAmount);
            transactionStatus = convertView.findViewById(R.id.transactionStatus);
            transactionStatusText = convertView.findViewById(R.id.transactionStatusText);
            bycard = convertView.findViewById(R.id.bycard);
            // payment_method and status must be non-null, since equals is called on them directly.
            if(transactionModel.payment_method.equals("upi")){
                transactionImage.setImageResource(R.drawable.raltevik_ic_upi);
                bycard.setText("BY UPI");
            }
            transactionRRN.setText(transactionModel.rrn);
            // A status other than success, pending or failed leaves the badge and colours as the
            // layout defines them.
            if (transactionModel.status.equals("success")) {
                transactionStatusText.setText("SUCCESS");
                transactionStatus.setBackgroundResource(R.drawable.raltevik_status_success);
                transactionDescription.setTextColor(mContext.getResources().getColor(R.color.raltevikColorGreen));
            } else if (transactionModel.status.equals("pending")) {
                transactionDescription.setTextColor(mContext.getResources().getColor(R.color.raltevikColorWarning));
                transactionStatusText.setText("PENDING");
                transactionStatus.setBackgroundResource(R.drawable.raltevik_status_warning);
            } else if (transactionModel.status.equals("failed")) {
                transactionStatusText.setText("FAILED");
                transactionStatus.setBackgroundResource(R.drawable.raltevik_status_danger);
                transactionDescription.setTextColor(mContext.getResources().getColor(R.color.raltevikColorRed));
                transactionAmount.setTextColor(mContext.getResources().getColor(R.color.raltevikColorRed));
            }
            // Formats with the en-IN currency format, so 1500.5 becomes a rupee amount with Indian
            // digit grouping and two decimals.
            String amount = NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(transactionModel.amount);
            // net_payment replaces the gross amount only in settled mode and only when it is above
            // zero; a zero net payment falls back to amount.
            if (showSettledData && transactionModel.net_payment > 0) {
                amount = NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(transactionModel.net_payment);
            }
            transactionAmount.setText(amount);
            // Parses UTC timestamps with a literal Z, so the zone has to be set to GMT explicitly
            // for the parsed instant to be correct.
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateFormatPattern = "dd MMM, yyyy hh:mm a";
            Date transactionDate2 = null;
            // In settled mode with a settlement date, the time of day is dropped from the
            // displayed format.
            if (showSettledData && !TextUtils.isEmpty(transactionModel.settlement_date))
                dateFormatPattern = "dd MMM, yyyy";
            SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat(dateFormatPattern);

            // Shows the parsed instant in India time, so T18:30:00.000Z is displayed as 12:00 AM
            // of the following day.
            mSimpleDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
            try {
                // settlement_date is parsed only when settled mode is on and it is non-empty;
                // otherwise created_at is used, which must then be in the same format.
                if (showSettledData && !TextUtils.isEmpty(transactionModel.settlement_date)) {
                    transactionDate2 = mSimpleDateFormat.parse(transactionModel.settlement_date);
                } else {
                    transactionDate2 = mSimpleDateFormat.parse(transactionModel.created_at);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String description = Utils.getTransactionTypeText(transactionModel.transaction_type);
            // A server response description, when present, is appended after a comma.
            if (transactionModel.response_description != null) {
                description = description + ", " + transactionModel.response_description;
            }
            transactionDescription.setText(description);
            // A timestamp in another format leaves the date blank.
            if (transactionDate2 != null) transactionDate.setText(mSimpleDateFormat1.format(transactionDate2));
            // An empty or unrecognised network keeps whatever icon the layout or the UPI branch
            // already set. A network value of "upi" selects the unionpay drawable, which is
            // separate from the payment_method check above.
            if (!TextUtils.isEmpty(transactionModel.network)) {
                if (transactionModel.network.equals("visa")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_visa);
                } else if (transactionModel.network.equals("master")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_mastercard);
                } else if (transactionModel.network.equals("rupay")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_rupay);
                } else if (transactionModel.network.equals("diners")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_diners);
                } else if (transactionModel.network.equals("jcb")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_jcb);
                } else if (transactionModel.network.equals("upi")) {
                    transactionImage.setImageResource(R.drawable.raltevik_ic_unionpay);
                }
            }
        }
        return convertView;
    }
}
