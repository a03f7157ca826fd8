/*
 * Shows today's transaction totals on a home screen and sends a tap on the dashboard area to the
 * sales tab. onCreateView inflates the layout, binds the stats views, wires the tap, reads the
 * terminal's transaction sets and starts the aggregate request. onViewCreated then hands the group
 * RecyclerView to a DashboardHandler that the fragment keeps for its lifetime. The request is
 * asynchronous, and its callback writes the first returned aggregate into the total, count and
 * void views, so those views must be bound before getTerminalTrxnAggregate runs.
 * loadHomeFragmentData lets other code rerun the same request.
 */
package in.raltevik.payment.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import in.raltevik.payment.sdk.Adapter.HeadingItemClickListener;
import in.raltevik.payment.sdk.Adapter.HeadingListResponse;
import in.raltevik.payment.sdk.Adapter.OtherPaymentHeadingAdapter;
import in.raltevik.payment.sdk.Adapter.PaymentHeadingAdapter;
import in.raltevik.payment.sdk.Adapter.TransactionAdapter;
import in.raltevik.payment.sdk.Adapter.TransactionListResponse;
import in.raltevik.payment.sdk.dashboard.DashboardHandler;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    /**
     * The first three receive the formatted volume, transaction count and void count from the
     * aggregate callback; they stay null until onCreateView binds them.
     */
    TextView totalTrxnCount, transactionStatsTotal, totalVoidCount, errorStateText;
    LinearLayout progressBarRecentTransactions;

    Button errorStateRefresh, startSaleBtn;

    ListView transactionListview;
    /**
     * Read again from the TerminalParameters singleton each time the view is created.
     */
    ApiResponse.TransactionSets transactionSets;

    CardView transaction_card, others_transaction_card;
    RecyclerView transaction_recyclerview, heading_recyclerview, others_transaction_recyclerview, others_heading_recyclerview;
    HeadingItemClickListener headingItemClickListener;

    PaymentHeadingAdapter paymentHeadingAdapter;
    OtherPaymentHeadingAdapter otherPaymentHeadingAdapter;
    TransactionAdapter transactionAdapter;

    private List<HeadingListResponse> othersHeadingList = new ArrayList<>();
    private List<TransactionListResponse> transactionMenuList = new ArrayList<>();

    LinearLayout home_dashboard_lay;
    String headingClickValue;
    Map<String, Object> params;
    /**
     * Built in the first onViewCreated and kept across view recreations of the same fragment
     * instance, so later calls only give it the new RecyclerView.
     */
    private DashboardHandler dashboardHandler;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new fragment whose argument bundle is empty.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootview = inflater.inflate(R.layout.raltevik_fragment_home, container, false);

        transactionListview = rootview.findViewById(R.id.transactionListview);
        transactionStatsTotal = rootview.findViewById(R.id.transactionStatsTotal);
        totalTrxnCount = rootview.findViewById(R.id.totalTrxnCount);
        totalVoidCount = rootview.findViewById(R.id.totalVoidCount);

        errorStateText = rootview.findViewById(R.id.errorStateText);
        errorStateRefresh = rootview.findViewById(R.id.errorStateRefresh);

        startSaleBtn = rootview.findViewById(R.id.startSaleBtn);
        home_dashboard_lay = rootview.findViewById(R.id.home_dashboard_lay);
        // The cast requires the hosting activity to be HomeActivity; a tap selects the sales item
        // on that activity's navigation view.
        home_dashboard_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigation.setSelectedItemId(R.id.navigation_sales);
            }
        });
        this.transactionSets = TerminalParameters.getInstance().getTerminalTxnSets();

        this.params = new HashMap<String, Object>();

        // Runs on every view creation, so coming back to this fragment fetches today's figures
        // again.
        getTerminalTrxnAggregate();

        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (dashboardHandler == null) {
            dashboardHandler = new DashboardHandler((HomeActivity) getActivity());
        }

        // Looked up on each new view, because the previous RecyclerView belongs to the old view
        // hierarchy.
        RecyclerView mRecyclerView = view.findViewById(R.id.group_rv);
        dashboardHandler.setRecyclerView(mRecyclerView);
    }

    /**
     * Public way to refresh the figures; it does no more than rerun the aggregate request.
     */
    public void loadHomeFragmentData() {
        getTerminalTrxnAggregate();
    }

    /**
     * Builds a one-day range from the device's current date in its default time zone. The same
     * yyyy-MM-dd string gets " 00:00" appended for from_date and " 23:59" for to_date, so both
     * bounds always fall on the same calendar day.
     */
    public void getTerminalTrxnAggregate() {

        // This local map shadows the params field, so the field is not filled by this request.
        Map<String, Object> params = new HashMap<String, Object>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Calendar c = Calendar.getInstance();

        params.put("from_date", sdf.format(c.getTime()) + " 00:00");
        params.put("to_date", sdf.format(c.getTime()) + " 23:59");

        ApiClient.getInstance().getTerminalTrxnAggregate(params, new Callback<List<TransactionAggregateResponse>>() {

            @Override
            public void onResponse(Call<List<TransactionAggregateResponse>> call, Response<List<TransactionAggregateResponse>> response) {
                List<TransactionAggregateResponse> list = response.body();

                // Only a 200 reply holding at least one aggregate updates the views. The first
                // element is shown and any further elements are not read; other codes and an empty
                // list leave the previous text in place.
                if (response.code() == 200 && list.size() > 0) {

                    TransactionAggregateResponse aggregate = list.get(0);

                    // Formatted with the Indian English currency locale whatever the device locale
                    // is, so the rupee symbol and grouping stay fixed.
                    String stringNumber = NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(aggregate.total_volume);

                    transactionStatsTotal.setText(stringNumber);
                    // count and total_void are objects, so their toString output is shown as is.
                    totalTrxnCount.setText(aggregate.count.toString());
                    totalVoidCount.setText(aggregate.total_void.toString());

                }
            }

            // A transport failure leaves the views unchanged and shows no error.
            @Override
            public void onFailure(Call<List<TransactionAggregateResponse>> call, Throwable t) {
            }
        });

    }

    /**
     * Appends one "Generate Link" entry with its icon to transactionMenuList; each call adds
     * another entry, since nothing here clears the list.
     */
    private void LoadPaybyLinkList() {
        TransactionListResponse transactionListResponse = new TransactionListResponse();
        transactionListResponse.setImage(R.drawable.ic_cash_withdraw);
        transactionListResponse.setText("Generate Link");
        transactionMenuList.add(transactionListResponse);
    }

    /**
     * Appends one "Pay by Link" heading with its icon to othersHeadingList; repeated calls add
     * repeated headings.
     */
    private void othersHeadingMenuList() {
        HeadingListResponse headingListResponse = new HeadingListResponse();
        headingListResponse.setImage(R.drawable.ic_pay_by_link);
        headingListResponse.setText("Pay by Link");
        othersHeadingList.add(headingListResponse);
    }

}
