/*
 * Builds the home screen's payment menu from the terminal's transaction flags and turns option
 * taps into payment starts. The constructor reads the flags, fills one "Payment Type" group with
 * one menu per enabled family (Micro ATM, AEPS, POS, UPI) and refreshes the adapter;
 * setRecyclerView then attaches that adapter to a list. The adapter calls back through
 * GroupAdapter.Action to fetch the groups, toggle which menu is expanded and open an option. open
 * maps the option's id string to a transaction type and, for most ids, asks HomeActivity to start
 * the payment.
 */
package in.raltevik.payment.sdk.dashboard;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.raltevik.payment.sdk.ApiResponse;
import in.raltevik.payment.sdk.HomeActivity;
import in.raltevik.payment.sdk.PaymentManager;
import in.raltevik.payment.sdk.R;
import in.raltevik.payment.sdk.RaltevikPaymentConstants;
import in.raltevik.payment.sdk.TerminalParameters;
import in.raltevik.payment.sdk.dashboard.adapter.GroupAdapter;
import in.raltevik.payment.sdk.dashboard.model.Group;
import in.raltevik.payment.sdk.dashboard.model.Menu;
import in.raltevik.payment.sdk.dashboard.model.Option;

import java.util.ArrayList;

import timber.log.Timber;

public class DashboardHandler implements GroupAdapter.Action {

    private HomeActivity homeActivity;
    private ArrayList<Group> groupList;
    private GroupAdapter adapter;
    /**
     * The menu whose options are expanded, or null when none is; at most one menu is expanded at a
     * time.
     */
    private Menu clickedMenu;
    private RecyclerView recyclerView;
    /**
     * Per-transaction Boolean flags; any of them may be null, which checkValue treats as false.
     */
    private ApiResponse.TransactionSets transactionSets;



    public DashboardHandler(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
        groupList = new ArrayList<>();
        // Read before init, since every init step consults these flags.
        transactionSets = TerminalParameters.getInstance().getTerminalTxnSets();
        Timber.i("DashboardHandler: %s", new Gson().toJson(transactionSets));
        adapter = new GroupAdapter(this);
        init();
        // The group list is full at this point; a RecyclerView attached later through
        // setRecyclerView gets this same adapter.
        update();
    }

    //region public method

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setAdapter(adapter);
    }

    //endregion

    //region private methods

    private void init() {

        // Every menu goes into this single group, which is added to groupList once, after all four
        // families have been checked.
        Group group = new Group("Payment Type", new ArrayList<>());

        // The call order sets the order in which menus appear: Micro ATM, AEPS, POS, UPI.
        initMicroAtm(group);
        initAeps(group);
        initPos(group);
        initUpi(group);

        groupList.add(group);
    }


    private void update() {
        adapter.notifyDataSetChanged();
    }


    private void initMicroAtm(Group group) {

        // Skips the whole menu unless at least one of its two flags is true.
        if (!checkValue(transactionSets.micro_atm_withdrawal, transactionSets.micro_atm_balance_enquiry)) {
            return;
        }


        Menu menu = new Menu("Micro ATM", R.drawable.ic_atm_icon, "Micro ATM", new ArrayList<>());

        if (checkValue(transactionSets.micro_atm_withdrawal)) {
            Option option = new Option(R.drawable.ic_cash_withdraw, "Cash Withdrawal", "Cash Withdrawal");
            menu.getOptionList().add(option);
        }

        if (checkValue(transactionSets.micro_atm_balance_enquiry)) {
            Option option = new Option(R.drawable.ic_balance_enq, "Balance Enquiry", "Balance Enquiry");
            menu.getOptionList().add(option);
        }

        // Given the gate above, at least one option has been added here; the check keeps a menu
        // without options from being shown.
        if (!menu.getOptionList().isEmpty()) {
            group.getMenuList().add(menu);
        }

    }


    private void initAeps(Group group) {

        if (!checkValue(transactionSets.aeps_sales, transactionSets.aeps_balance_enquiry, transactionSets.aeps_mini_statement, transactionSets.aeps_withdrawal)) {
            return;
        }

        // A second gate: the terminal must also allow purchase, cash withdrawal or balance
        // enquiry. Mini statement is not among these, so a terminal allowing only that flag shows
        // no AEPS menu.
        if (!isAvailable(RaltevikPaymentConstants.AEPS_PURCHASE, RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL, RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY)) {
            return;
        }

        Menu menu = new Menu("AEPS", R.drawable.aeps, "AEPS", new ArrayList<>());

        if (checkValue(transactionSets.aeps_sales)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_cash_withdraw, "Aeps Purchase")
            );
        }

        if (checkValue(transactionSets.aeps_withdrawal)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_balance_enq, "Aeps Cash Withdraw")
            );
        }

        if (checkValue(transactionSets.aeps_balance_enquiry)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_balance_enq, "Aeps Balance Enquiry")
            );
        }

        if (checkValue(transactionSets.aeps_mini_statement)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_mini_state, "Aeps Mini Statement")
            );
        }

        if (!menu.getOptionList().isEmpty()) {
            group.getMenuList().add(menu);
        }
    }


    private void initPos(Group group) {

        // Unlike AEPS, POS has no terminal-allowance check; the four flags alone decide it.
        if (!checkValue(transactionSets.pos_sales, transactionSets.pos_void, transactionSets.pos_refund, transactionSets.pos_cashpos)) {
            return;
        }

        Menu menu = new Menu("POS", R.drawable.pos, "POS", new ArrayList<>());

        if (checkValue(transactionSets.pos_sales)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_cash_withdraw, "Purchase")
            );
        }

        if (checkValue(transactionSets.pos_void)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_balance_enq, "Void")
            );
        }

        if (checkValue(transactionSets.pos_refund)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_mini_state, "Refund")
            );
        }

        if (checkValue(transactionSets.pos_cashpos)) {
            menu.getOptionList().add(
                    createOption(R.drawable.ic_mini_state, "Cash at Pos")
            );
        }

        if (!menu.getOptionList().isEmpty()) {
            group.getMenuList().add(menu);
        }

    }


    private void initUpi(Group group) {

        // UPI has a single option, so this flag alone decides whether the menu appears, and no
        // emptiness check follows.
        if (!checkValue(transactionSets.upi_sales)) {
            return;
        }

        Menu menu = new Menu("UPI", R.drawable.ic_bhim_icon, "UPI", new ArrayList<>());


        menu.getOptionList().add(
                createOption(R.drawable.ic_cash_withdraw, "Generate Dynamic QR")
        );

        group.getMenuList().add(menu);
    }


    /**
     * Returns true as soon as any value is TRUE, and treats null as false. For example, (null,
     * false, true) gives true, (null, false) gives false, and no arguments give false.
     */
    private boolean checkValue(Boolean... values) {

        for (Boolean b : values) {
            if (b != null && b) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id equals the label, and open matches on these exact strings, so a renamed label must be
     * renamed in open as well.
     */
    private Option createOption(int icon, String value) {

        return new Option(icon, value, value);
    }

    //endregion


    //region Action Implemented methods

    @Override
    public ArrayList<Group> groupList() {
        // Returns the live list built in init, not a copy.
        return groupList;
    }

    @Override
    public void onMenuClicked(Menu menu) {
        // Tapping the expanded menu collapses it, and tapping any other menu expands that one
        // instead. Menus are compared by id: tap AEPS, then AEPS again, and clickedMenu goes from
        // AEPS to null.
        if (clickedMenu != null && clickedMenu.getId().equals(menu.getId())) {
            clickedMenu = null;
        } else {
            clickedMenu = menu;
        }
        // A full refresh, so that both the previously expanded row and the newly expanded row
        // redraw.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onOptionClicked(Option option) {
        open(option);
    }

    @Override
    public boolean isClickedMenu(Menu menu) {


        if (clickedMenu == null) {
            return false;
        }

        // A menu counts as clicked when its id matches the stored one, even if it is a different
        // object.
        return menu.getId().equals(clickedMenu.getId());
    }

    @Override
    public void onBindCompleted() {

    }


    //endregion


    //region check transaction is allowed in the terminal or not
    private boolean isAvailable(int... transaction) {
        // An exception from the terminal lookup is printed and counts as not allowed, which hides
        // the AEPS menu.
        try {
            for (int i : transaction) {
                // Stops at the first allowed transaction; the remaining ones are not checked.
                if (TerminalParameters.getInstance().checkIfTransactionisAllowed(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    //endregion


    //region transaction handled.
    private void open(Option option) {
        // Cleared on every tap, before the id is matched, including ids that reach no case.
        PaymentManager.getInstance().isNavigateFromSDK = false;

        // Ids come from the option labels built in the init methods. Some cases only set the
        // transaction type and never call startPayment, and an id matching no case changes nothing
        // further.
        switch (option.getId()) {
            case "Purchase":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.PURCHASE);
                homeActivity.startPayment();
                break;

            case "purchase_with_cashback":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK);
                break;

            case "Refund":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.REFUND);
                homeActivity.startPayment();
                break;

            case "Cash Withdrawal":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.MICROATM);
                homeActivity.startPayment();
                break;

            case "tip":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.TIP);
                break;

            case "preauth":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.PREAUTH);
                break;

            case "Balance Enquiry":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.BALANCE_ENQUIRY);
                homeActivity.startPayment();
                break;

            case "money_add":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.MONEY_ADD);
                break;

            case "balance_update":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.BALANCE_UPDATE);
                break;

            case "balance_enquiry_ncmc":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC);
                break;

            case "Generate Dynamic QR":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.UPI);
                homeActivity.startPayment();
                break;


            case "Void":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.VOID);
                homeActivity.startPayment();
                break;

            case "Aeps Purchase":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.AEPS_PURCHASE);
                homeActivity.startPayment();
                break;

            case "Aeps Balance Enquiry":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY);
                homeActivity.startPayment();
                break;

            case "Aeps Mini Statement":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.AEPS_MINI_STATEMENT);
                homeActivity.startPayment();
                break;

            case "Aeps Cash Withdraw":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL);
                homeActivity.startPayment();
                break;


            case "Cash at Pos":
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.CASH_AT_POS);
                homeActivity.startPayment();
                break;
        }
    }

    //endregion

}
