/*
 * Runs a payment screen that starts on a processing panel and switches, on the UI thread, to a
 * success summary, a failure summary or a list of past transactions to pick for a return. Outside
 * code reports each stage by calling the public result methods, which fill the shared fields
 * isSuccess, txt_message and transaction_id. Once a result is shown, a countdown labels both Done
 * buttons and ends the screen through finish, which reports completion or cancellation to the host
 * PaymentActivity. Pressing Done, print, share or retry stops that countdown. Charge slips print
 * through PaymentManager behind a blocking bottom sheet, and a printed merchant copy leads to an
 * offer to print the customer copy.
 */
package in.raltevik.payment.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import in.raltevik.payment.sdk.utils.ShareUtils;
import in.raltevik.payment.sdk.utils.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class CardDetectFragment extends Fragment {


    /**
     * Heading text for the transaction; retry compares it with the heading for PaymentManager's
     * current type, and it is checked against "Void" and "Balance Enquiry" to hide amount rows.
     */
    String transactiontype;
    /**
     * When this equals "card" (any case), initView shows the card processing panel instead of the
     * text one.
     */
    String type;
    TextView cancelTransaction;
    ImageView imgview_close;

    LottieAnimationView lottie_view;
    ConstraintLayout card;

    TextView amount_view;
    TextView subheading;

    ImageView toolbar_icon;

    Toolbar toolbar;
    ConstraintLayout container_summary_view;
    LinearLayout container_text_processing;

    LinearLayout container_card_processing;

    LinearLayout container_summary_failed_view;
    LinearLayout container_void_view;
    Button button_done;

    Button button_done_failed;
    ImageView img_send_sms;
    ImageView img_send_gmail;
    ImageView img_send_whatsapp;
    LottieAnimationView lottie_failed_view;
    LottieAnimationView transaction_lottie;
    TextView status_pin_verified;
    TextView status_signature_required;
    LinearLayout layoutAmount;

    LinearLayout layoutAmountFailed;
    /**
     * Used as the success amount only when the result map has no amount key, and always as the
     * failed amount; the void cancel button sets it to zero.
     */
    double amount_val = 0.00;
    TextView summary_amount;
    TextView summary_failed_amount;
    TextView title;
    TextView status_text;
    Button button_retry;
    Button button_void_cancel;
    String mobileNumber;
    byte[] logo;
    /**
     * Host activity that receives the outcome calls; most UI work in this class is also posted
     * through its runOnUiThread.
     */
    PaymentActivity paymentActivity;
    TextView txtTransactionType;
    TextView txtPaymentMode;
    TextView txtProcessTime;
    TextView textViewDateTime;
    TextView textViewFailedDateTime;
    TextView textViewMerchantName;

    TextView textViewFailedMerchantName;
    TextView textViewTransactionDescription;
    TextView textViewTransactionFailedDescription;

    TextView txt_transactionRRN;
    Button button_print;
    Button button_failed_print;

    ListView listView;
    ProgressDialog progressDialog;


     BottomSheetBehavior bottomSheetBehaviorProcessing;

    /**
     * Show and hide read the loader through this reference and do nothing once it has been
     * cleared.
     */
    WeakReference<BottomSheetDialog> weakReference_bottomSheetProcessing;

    private Action action;
    /**
     * While true, the close icon is ignored; it is set true at the end of view setup and on card
     * detection, and each result method sets it false.
     */
    boolean isProcessingStarted = false;
    boolean isTimerRunning = false;
    boolean isPrinting = false;
    /**
     * Last success or failure message; finish passes it to cancelTransaction, and
     * checkRetryButtonStatus compares it with the key exchange message.
     */
    String txt_message = null;
    /**
     * Chooses the outcome in finish: completeTransaction when true, cancelTransaction otherwise.
     */
    boolean isSuccess = false;
    /**
     * Chooses which copy the print buttons produce next: true gives the merchant copy, false the
     * customer copy; each print that returns 0 flips it.
     */
    boolean printCopyFlag = true;
    /**
     * Copy codes passed to printChargeSlipHelper and compared in printChargeSlip to pick the
     * callback branch.
     */
    int printTypeMerchant = 1;
    int printTypeCustomer = 0;

    BottomSheetDialog bottomSheetProcessing = null;
    /**
     * Result stored by setResult and replayed once the view exists.
     */
    private HashMap<String, String> resultData;
    private String resultStatus;

    /**
     * Counts down SUCCESS_DISMISS_TIMEOUT milliseconds with one-second ticks; ticks relabel the
     * Done buttons, and expiry calls finish unless cancelTimer ran in between.
     */
    CountDownTimer countDownTimer = new CountDownTimer(RaltevikPaymentConstants.getInstance().SUCCESS_DISMISS_TIMEOUT,1*1000) {

        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so a first tick at, say, 9998 ms left reads as 9 and
            // shows "Done(9)".
            long seconds = millisUntilFinished / 1000;

            updateTimerUI(seconds);
            Timber.i("Exiting in " + (int) seconds + " seconds");
            isTimerRunning = true;
        }

        public void onFinish() {
            isTimerRunning = false;
            // isPrinting is set by cancelTimer and cleared when a new result starts the countdown.
            // Once any Done, print, share or retry button has stopped the timer, its expiry
            // leaves the screen open.
            if (!isPrinting) {
                finish();
            }

        }
    };
    /**
     * Set from the success map or from a non-empty failed tid; used to print and share slips, and
     * it stays null if neither supplies an id.
     */
    String transaction_id;



    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses are swallowed while this screen is shown
        OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {


            }

        };
        // Registering with this fragment as lifecycle owner removes the callback when the fragment
        // is destroyed, so back presses then reach the activity again.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * @param transactiontype transactionType
     * @param amount  transaction amount
     * @param mobileNumber
     * @param logo
     * @param paymentActivity
     */
    public CardDetectFragment(String transactiontype, double amount, String mobileNumber, byte[] logo, PaymentActivity paymentActivity, String type) {

        // The arguments are only stored here; initView reads transactiontype, amount_val and type
        // when the view is built.
        this.amount_val = amount;
        this.mobileNumber = mobileNumber;
        this.logo = logo;
        this.transactiontype = transactiontype;
        this.paymentActivity=paymentActivity;
        this.type=type;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.raltevik_fragment_card_detect, container, false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        System.out.println("onViewCreated");
        // Views must be bound before the listeners below are set, because they use these fields.
        initView(view);

        imgview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is already true when this view setup ends, so this close only works
                // after a result method has cleared it.
                if (!isProcessingStarted) {
                    finish();
                }
            }
        });


        button_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping the countdown first keeps it from calling finish while the retry is in
                // progress.
                cancelTimer();
                container_summary_failed_view.setVisibility(View.GONE);
                // If the heading given at construction still matches the heading for the current
                // type, a plain retry is requested; otherwise the fallback setting from
                // PaymentManager is passed instead of false.
                if (transactiontype.equalsIgnoreCase(Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()))) {
                    //retry Transaction
                    paymentActivity.retryTransaction(false);
                } else {
                    //retry fallback
                    paymentActivity.retryTransaction(PaymentManager.getInstance().isFallbackSet());
                }

            }
        });

        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelTimer();
                finish();
            }
        });

        button_done_failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTimer();
                finish();
            }
        });

        // Set after the listeners are in place; from here the close icon stays inactive until a
        // result arrives.
        isProcessingStarted = true;

        // A bitmap held in the constants replaces the toolbar icon set by the layout.
        if (RaltevikPaymentConstants.getInstance().getBitmap() != null) {
            Bitmap bitmap = RaltevikPaymentConstants.getInstance().getBitmap();
            toolbar_icon.setImageBitmap(bitmap);
        }

        // Runs after every view is bound, so the listener can call the display methods at once.
        if (action != null) {
            action.onViewCreated();
        }

        // A UPI result set before the view existed is shown once the view is ready
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(resultData!=null && resultStatus!=null){
                    showUpiResult(resultData, resultStatus);
                }
            }
        });
    }

    /**
     * Posts to the activity's UI thread and dismisses the dialog only if it exists and is showing.
     */
    private void closeProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Touches views directly, so callers must already be on the UI thread.
     */
    public void onCardDetected( String status) {
        isProcessingStarted = true;
        container_card_processing.setVisibility(View.VISIBLE);

        cancelTransaction.setVisibility(View.GONE);
        // Let the running animation play out instead of looping
        if (lottie_view.isAnimating()) {
            lottie_view.setMaxFrame(100);
            lottie_view.setRepeatCount(0);
        }
        status_text.setText(status);
    }


    /**
     * Posts through getActivity, so the fragment must be attached when this is called.
     */
    public void onTransactionSuccess( HashMap<String, String> transactionSuccessResultData, String transactionSuccessMessage) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                txt_message = transactionSuccessMessage;
                isProcessingStarted = false;
                isSuccess = true;
                cancelTransaction.setVisibility(View.GONE);
                container_card_processing.setVisibility(View.GONE);
                container_summary_failed_view.setVisibility(View.GONE);
                container_summary_view.setVisibility(View.VISIBLE);
                container_void_view.setVisibility(View.GONE);
                // The animation is replaced before it is resumed, so the success animation, not
                // the previous one, plays.
                transaction_lottie.setAnimation(R.raw.success_animation);
                transaction_lottie.resumeAnimation();
                textViewTransactionDescription.setText(transactionSuccessMessage);
                textViewMerchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                try {
                    txtProcessTime.setText(Utils.calculateTransactionDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                txtPaymentMode.setText(Utils.getCardType(PaymentManager.getInstance().cardType));
                // Type 8 shows the signed account balance as the amount and replaces the server message.
                if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.BALANCE_ENQUIRY) {
                    textViewTransactionDescription.setText("Balance Enquiry Success");
                    summary_amount.setText(transactionSuccessResultData.get("balance_amount"));
                }
                else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.VOID) {
                    if (transactionSuccessResultData.containsKey("void_amount")) {
                        summary_amount.setText(transactionSuccessResultData.get("void_amount"));
                    }
                } else {
                    // Without an amount key the constructor amount is shown as String.valueOf
                    // prints it, for example 150 becomes "150.0".
                    if (transactionSuccessResultData.containsKey("amount")) {
                        summary_amount.setText(transactionSuccessResultData.get("amount"));
                    }
                    else {
                        summary_amount.setText(String.valueOf(amount_val));
                    }
                }

                if (transactionSuccessResultData.containsKey("rrn")) {
                    txt_transactionRRN.setText(transactionSuccessResultData.get("rrn"));
                }
                String transactionTypeTextByInt = Utils.getTransactionTypeTextByInt(PaymentManager.getInstance().getTransactionType());
                txtTransactionType.setText(transactionTypeTextByInt);
                if (transactionSuccessResultData.containsKey("transaction_id")) {
                    transaction_id = transactionSuccessResultData.get("transaction_id");
                }
                // A value of "true" in any case shows the PIN line; any other value shows the
                // signature line; if the key is absent, both keep their earlier visibility.
                if (transactionSuccessResultData.containsKey("pin_verified_status")) {
                    String pin_verified_status = transactionSuccessResultData.get("pin_verified_status");
                    if (pin_verified_status.equalsIgnoreCase("true")) {
                        status_pin_verified.setVisibility(View.VISIBLE);
                        status_signature_required.setVisibility(View.GONE);
                    } else {
                        status_pin_verified.setVisibility(View.GONE);
                        status_signature_required.setVisibility(View.VISIBLE);
                    }
                }

                try {
                    textViewDateTime.setText(Utils.getCurrentDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both print buttons are hidden here, although initView has wired their listeners.
                button_print.setVisibility(View.GONE);
                button_failed_print.setVisibility(View.GONE);
                // With AUTO_PRINT set, this method does not start the countdown, so the screen
                // stays until Done or another call starts the timer.
                if (!RaltevikPaymentConstants.getInstance().AUTO_PRINT) {
                    scheduleTimeOut();
                }
            }
        });

    }

    /**
     * Posts through paymentActivity rather than getActivity; unlike the card path it also hides
     * the text processing panel and leaves the PIN, signature and date fields untouched.
     */
    public void showUpiResult( HashMap<String, String> transactionSuccessResultData, String transactionSuccessMessage) {

        paymentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("showUpiResult");
                txt_message = transactionSuccessMessage;
                isProcessingStarted = false;
                isSuccess = true;
                cancelTransaction.setVisibility(View.GONE);
                container_text_processing.setVisibility(View.GONE);
                container_card_processing.setVisibility(View.GONE);
                container_summary_view.setVisibility(View.VISIBLE);
                container_summary_failed_view.setVisibility(View.GONE);
                container_void_view.setVisibility(View.GONE);
                transaction_lottie.setAnimation(R.raw.success_animation);
                transaction_lottie.resumeAnimation();
                textViewTransactionDescription.setText(transactionSuccessMessage);
                textViewMerchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                txtPaymentMode.setText("UPI");
                txtTransactionType.setText("UPI");
                if (transactionSuccessResultData.containsKey("transaction_id")) {
                    transaction_id = transactionSuccessResultData.get("transaction_id");
                }
                if (transactionSuccessResultData.containsKey("rrn")) {
                    txt_transactionRRN.setText(transactionSuccessResultData.get("rrn"));
                }
                if (transactionSuccessResultData.containsKey("amount")) {
                    summary_amount.setText(transactionSuccessResultData.get("amount"));
                }
                else {
                    summary_amount.setText(String.valueOf(amount_val));
                }

                try {
                    txtProcessTime.setText(Utils.calculateTransactionDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                button_print.setVisibility(View.GONE);
                button_failed_print.setVisibility(View.GONE);

                if (!RaltevikPaymentConstants.getInstance().AUTO_PRINT) {
                    scheduleTimeOut();
                }
            }
        });
    }

    public void onTransactionFailed( String transactionFailedMessage, String tid) {
        System.out.println("onTransactionFailed- " + transactionFailedMessage);

        // The status is sent before the view is updated and outside the try, so it goes out even
        // if posting the view update fails.
        ShareUtils.sendTransactionStatus(paymentActivity,transactionFailedMessage);
        try {
            // The try only covers posting, for example when getActivity returns null on a detached
            // fragment; exceptions inside run happen later on the UI thread and are not caught
            // here.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    System.out.println("onTransactionFailed- View");
                    txt_message = transactionFailedMessage;
                    isProcessingStarted = false;
                    isSuccess = false;
                    cancelTransaction.setVisibility(View.GONE);
                    // The failed amount always comes from the constructor amount, never from
                    // result data.
                    summary_failed_amount.setText(String.valueOf(amount_val));
                    container_card_processing.setVisibility(View.GONE);
                    container_void_view.setVisibility(View.GONE);
                    container_summary_view.setVisibility(View.GONE);
                    container_summary_failed_view.setVisibility(View.VISIBLE);
                    lottie_failed_view.setAnimation(R.raw.failure_animation);
                    lottie_failed_view.resumeAnimation();
                    textViewTransactionFailedDescription.setText(transactionFailedMessage);
                    if (transactiontype.equalsIgnoreCase("Balance Enquiry") && layoutAmountFailed.getVisibility() == View.VISIBLE) {
                        layoutAmountFailed.setVisibility(View.GONE);
                    }
                    textViewFailedMerchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                    // An empty or null tid keeps any id stored earlier instead of clearing it.
                    if (tid != null && tid.isEmpty() == false)
                        transaction_id = tid;

                    try {
                        textViewFailedDateTime.setText(Utils.getCurrentDate());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    button_print.setVisibility(View.GONE);
                    button_failed_print.setVisibility(View.GONE);

                    // Unlike success, a failure always starts the countdown, whatever AUTO_PRINT
                    // is set to.
                    checkRetryButtonStatus();
                    scheduleTimeOut();


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("err : " + e.getMessage());
        }


    }

    /**
     * The config setting decides first; the key exchange message then hides the button regardless,
     * matching the whole text in any case.
     */
    private void checkRetryButtonStatus() {
        System.out.println("checkRetryButtonStatus");
        if (RaltevikPaymentConstants.getInstance().getRetryTxn())
            retryVisibilityVisible();
        else
            retryVisibilityGone();

        // No retry is offered when a key exchange is required

        if (txt_message.equalsIgnoreCase("Key Exchange Required")) {
            retryVisibilityGone();
        }
    }

    /**
     * Acts only when the button is VISIBLE; an INVISIBLE button is left as it is.
     */
    public void retryVisibilityGone() {
        if (button_retry.getVisibility() == View.VISIBLE) {
            button_retry.setVisibility(View.GONE);
            System.out.println("RetryVisibility : Gone");
        }
    }

    /**
     * Acts only when the button is GONE, so an INVISIBLE button stays hidden.
     */
    public void retryVisibilityVisible() {
        if (button_retry.getVisibility() == View.GONE) {
            button_retry.setVisibility(View.VISIBLE);
            System.out.println("RetryVisibility : Visible");
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread; the amount reads "0" until a row is
     * chosen.
     */
    public void showTransactionList( ArrayList<TransactionModel> list) {
        container_card_processing.setVisibility(View.GONE);
        container_void_view.setVisibility(View.VISIBLE);
        cancelTransaction.setVisibility(View.GONE);
        amount_view.setText("0");
        TransactionListAdapter transactionListAdapter = new TransactionListAdapter(list, paymentActivity);
        listView.setAdapter(transactionListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Back to the processing panel with the chosen row's amount shown.
                container_void_view.setVisibility(View.GONE);
                container_card_processing.setVisibility(View.VISIBLE);
                amount_view.setText(""+list.get(position).amount);
                RaltevikPaymentConstants.getInstance().setStartTime(Utils.getCurrentTime());
                // The refund amount is stored before returnTransaction is called, so it is in
                // place when the return runs.
                PaymentManager.getInstance().refundAmount=list.get(position).amount;
                paymentActivity.returnTransaction(list.get(position));
            }
        });

    }

    /**
     * A failure passes the last result message; success always uses 500 and true.
     */
    public void finish() {
        if (isSuccess) {
            paymentActivity.completeTransaction(500, true);
        } else {
            paymentActivity.cancelTransaction(txt_message);
        }

    }

    /**
     * Binds every view, sets the heading and amount from constructor values, builds the print
     * dialogs, applies theme colors and wires the remaining listeners.
     */
    private void initView( View view) {
        toolbar_icon = view.findViewById(R.id.toolbar_icon);
        toolbar = view.findViewById(R.id.toolbar);
        container_void_view = view.findViewById(R.id.container_void_view);
        textViewTransactionDescription = view.findViewById(R.id.txt_status_message);
        textViewTransactionFailedDescription = view.findViewById(R.id.txt_status_message_failed);
        lottie_view = view.findViewById(R.id.lottie_view);
        container_card_processing = view.findViewById(R.id.container_card_processing);
        container_text_processing = view.findViewById(R.id.container_text_processing);
        layoutAmount = view.findViewById(R.id.amount_layout);
        layoutAmountFailed = view.findViewById(R.id.layout_amount_failed);
        container_summary_view = view.findViewById(R.id.container_summary_view);
        card = view.findViewById(R.id.card);
        container_summary_failed_view = view.findViewById(R.id.container_summary_failed_view);
        button_done = view.findViewById(R.id.button_done_transaction);
        button_done_failed = view.findViewById(R.id.button_failed_done);
        button_retry = view.findViewById(R.id.button_retry);
        button_void_cancel = view.findViewById(R.id.button_void_cancel);
        summary_amount = view.findViewById(R.id.txt_success_amount);
        summary_failed_amount = view.findViewById(R.id.txt_failed_amount);
        transaction_lottie = view.findViewById(R.id.lottie_view_success);
        lottie_failed_view = view.findViewById(R.id.lottie_view_failed);
        status_pin_verified = view.findViewById(R.id.txt_pin_entered_status);
        status_signature_required = view.findViewById(R.id.txt_signature_status);
        amount_view = view.findViewById(R.id.amount);
        subheading = view.findViewById(R.id.subheading);
        imgview_close = view.findViewById(R.id.imgview_close);
        listView = view.findViewById(R.id.transaction_list);
        subheading.setText(transactiontype);
        amount_view.setText(String.valueOf(amount_val));
        title = view.findViewById(R.id.title);

        status_text = view.findViewById(R.id.message);
        button_print = view.findViewById(R.id.button_print_slip);
        button_failed_print = view.findViewById(R.id.button_failed_print);
        title.setText(Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()));
        img_send_sms = view.findViewById(R.id.img_send_sms);
        img_send_whatsapp = view.findViewById(R.id.img_send_whatsapp);
        img_send_gmail = view.findViewById(R.id.img_send_gmail);
        txtTransactionType = view.findViewById(R.id.txt_success_txn_type);
        txtPaymentMode = view.findViewById(R.id.txt_success_payment_mode);
        txtProcessTime = view.findViewById(R.id.txt_success_process_time);
        txt_transactionRRN = view.findViewById(R.id.txt_success_transaction_rrn);
        textViewDateTime = view.findViewById(R.id.txt_success_date);
        textViewFailedDateTime = view.findViewById(R.id.txt_failed_date);
        textViewMerchantName = view.findViewById(R.id.txt_success_merchantName);
        textViewFailedMerchantName = view.findViewById(R.id.txt_failed_merchant_name);
        cancelTransaction = view.findViewById(R.id.close_txn);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMax(100);
        progressDialog.setMessage("Please wait");
        progressDialog.setTitle("Printing in progress..");

        // The loader cannot be dragged, cancelled or dismissed by touch, so only
        // hideBottomSheetProcessing closes it.
        bottomSheetProcessing = new BottomSheetDialog(paymentActivity, R.style.SheetDialog);
        bottomSheetProcessing.setContentView(R.layout.bottom_loader);


        bottomSheetBehaviorProcessing = bottomSheetProcessing.getBehavior();
        bottomSheetBehaviorProcessing.setDraggable(false);
        bottomSheetBehaviorProcessing.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetProcessing.setCancelable(false);
        bottomSheetProcessing.setCanceledOnTouchOutside(false);

        weakReference_bottomSheetProcessing = new WeakReference<>(bottomSheetProcessing);

        // Balance enquiry (8) and void (3) show no amount
        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.BALANCE_ENQUIRY || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.VOID)
            amount_view.setVisibility(View.GONE);
        else
            amount_view.setVisibility(View.VISIBLE);
        // Stops the countdown before checking the printer, so a missing paper warning does not
        // race the screen closing.
        button_print.setOnClickListener(v -> {
            cancelTimer();
            if (checkPrinterStatus()) {
                if (printCopyFlag) {
                    printChargeSlip(transaction_id,printTypeMerchant);
                } else {
                    printChargeSlip(transaction_id,printTypeCustomer);
                }
            }
        });
        ThemeUtils.setPrimaryBtnColor(button_void_cancel);
        ThemeUtils.setPrimaryColor(button_print);

        ThemeUtils.setPrimaryColor(button_done);
        ThemeUtils.setPrimaryColor(button_retry);
        ThemeUtils.setPrimaryColor(button_failed_print);
        ThemeUtils.setPrimaryColor(button_done_failed);
        ThemeUtils.setBackground(card);
        ThemeUtils.setStatusBar(requireContext(), getActivity().getWindow());
        ThemeUtils.setLogo(toolbar_icon);
        ThemeUtils.setPrimaryColor((ConstraintLayout) view.findViewById(R.id.layout_bottom_card));
        ThemeUtils.setPrimaryColor((LinearLayout) view.findViewById(R.id.layout_bottom_card_failed));
        // A logo drawable held in the constants replaces the themed card background.
        if (RaltevikPaymentConstants.getInstance().getBitmapLogo2() != null)
            card.setBackground(RaltevikPaymentConstants.getInstance().getBitmapLogo2());


        cancelTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Hidden at once, so a second tap cannot send another cancel.
                cancelTransaction.setVisibility(View.GONE);
                paymentActivity.cancelCurrentTransaction("Cancelled by user");


            }
        });

        button_failed_print.setOnClickListener(v -> {
            cancelTimer();
            if (checkPrinterStatus()) {
                // With no transaction id there is no slip to fetch, so a declined slip is printed
                // instead.
                if (transaction_id != null && transaction_id.isEmpty() == false) {
                    if (printCopyFlag) {
                        printChargeSlip(transaction_id,printTypeMerchant);
                    } else {
                        printChargeSlip(transaction_id,printTypeCustomer);
                    }
                } else {
                    PrinterManager.getInstance().printDeclinedSlip();
                }
            }
        });

        img_send_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Each share stops the countdown and sends the current id, which may still be
                // null.
                cancelTimer();
                ShareUtils.share(paymentActivity, "sms", transaction_id);
            }
        });

        img_send_gmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                cancelTimer();
                ShareUtils.share(paymentActivity, "email", transaction_id);
            }
        });

        img_send_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                cancelTimer();
                ShareUtils.share(paymentActivity, "whatsapp", transaction_id);
            }
        });

        // Clears the refund and local amount, then reports failure straight to the listener
        // instead of going through finish.
        button_void_cancel.setOnClickListener(v -> {

            System.out.println("void_cancelled!");
            PaymentManager.getInstance().refundAmount=0;
            amount_val=0;
            paymentActivity.transactionListener.onTransactionFailure("Transaction Cancelled", "");

        });

       // For card payments the card processing panel replaces the text panel from the start.
       if(type.equalsIgnoreCase("card")){

           container_text_processing.setVisibility(View.GONE);
           container_card_processing.setVisibility(View.VISIBLE);
       }
        // Void and balance enquiry show no amount row, checked by heading text here as well as by
        // type code above.
        if (transactiontype.equalsIgnoreCase("Void") || transactiontype.equalsIgnoreCase("Balance Enquiry")) {
            if (layoutAmount.getVisibility() == View.VISIBLE) {
                layoutAmount.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows the loader and asks PaymentManager for the slip; when the download callback fires,
     * printChargeSlipHelper prints it and 0 means success. Example: a merchant print returning 0
     * sets printCopyFlag false and offers the customer copy; confirming prints it, and a 0 there
     * sets the flag back to true. Any other return leaves the flag, so the next press repeats the
     * same copy. Both callbacks hide the loader.
     */
    private void printChargeSlip( String transaction_id, int printType) {
        showBottomSheetProcessing();
        if (printType == printTypeMerchant) {
            PaymentManager.getInstance().printChargeSlip(paymentActivity, transaction_id, TerminalParameters.getInstance().getLoginToken(), RaltevikPaymentConstants.getInstance().IS_PRODUCTION, false, new PrinterStatusInterface() {

                @Override
                public void downloadStatus(boolean status) {
                    System.out.println("downloadStatus : " + status);
                    int ret = PaymentManager.getInstance().printChargeSlipHelper(printTypeMerchant, null);
                    System.out.println("printSampleData ret : " + ret);
                    if (ret == 0) {
                        printCopyFlag = false;
                        showPrinterAutoDialog(true);
                    }
                    hideBottomSheetProcessing();
                }

                @Override
                public void printerFailed() {
                    System.out.println("printerFailed : ");
                    hideBottomSheetProcessing();

                }
            });
        } else {
            PaymentManager.getInstance().printChargeSlip(paymentActivity, transaction_id, TerminalParameters.getInstance().getLoginToken(), RaltevikPaymentConstants.getInstance().IS_PRODUCTION, false, new PrinterStatusInterface() {

                @Override
                public void downloadStatus(boolean status) {
                    System.out.println("downloadStatus : " + status);
                    int ret = PaymentManager.getInstance().printChargeSlipHelper(printTypeCustomer, null);
                    System.out.println("printSampleData ret : " + ret);
                    if (ret == 0) {
                        printCopyFlag = true;
                    }
                    hideBottomSheetProcessing();
                }

                @Override
                public void printerFailed() {
                    System.out.println("printerFailed : ");
                    hideBottomSheetProcessing();

                }
            });
        }
    }


    /**
     * Posted to the UI thread, so printing callbacks can call it from any thread.
     */
    private void showBottomSheetProcessing() {
        paymentActivity.runOnUiThread(() -> {

            if (weakReference_bottomSheetProcessing.get() != null)
                weakReference_bottomSheetProcessing.get().show();
        });
    }

    private void hideBottomSheetProcessing() {

        paymentActivity.runOnUiThread(() -> {

            if (weakReference_bottomSheetProcessing.get() != null)
                weakReference_bottomSheetProcessing.get().dismiss();
        });
    }

    /**
     * Posted to the UI thread so it can follow results reported from other threads.
     */
    private void scheduleTimeOut() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling before starting restarts the countdown from the full timeout rather
                // than letting a running one continue; a new result's countdown closes the screen.
                countDownTimer.cancel();
                isPrinting = false;
                countDownTimer.start();
            }
        });
    }

    /**
     * Last remaining-seconds value written by the tick handler.
     */
    long timerPrintStatus;

    /**
     * Writes the same label to both Done buttons, for example 5 seconds gives "Done(5)".
     */
    private void updateTimerUI(long seconds) {
        System.out.println("updateTimerUI");
        String timerTxt = "Done(" + seconds + ")";
        timerPrintStatus = seconds;
        button_done.setText(timerTxt);
        button_done_failed.setText(timerTxt);
    }

    /**
     * Only false resets the labels to "Done"; true changes nothing.
     */
    private void updateTimerUI(boolean b) {
        System.out.println("updateTimerUI");

        if (!b) {
            button_done.setText("Done");
            button_done_failed.setText("Done");
        }

    }

    /**
     * Besides stopping the countdown, this restores the plain "Done" label and marks printing as
     * started, so the timer's expiry will not close the screen until a new result restarts it.
     */
    public void cancelTimer() {
        System.out.println("cancelTimer");
        isPrinting = true;
        isTimerRunning = false;
        countDownTimer.cancel();
        updateTimerUI(false);
    }

    /**
     * Returns true when PrinterManager reports ready; otherwise shows the paper warning and
     * returns false, and both print buttons then skip printing.
     */
    public boolean checkPrinterStatus() {
        boolean printerStatus = true;
        if (PrinterManager.getInstance().checkPrinterStatus()) {

        } else {
            printerStatus = false;
            warnPaperError();
        }
        return printerStatus;
    }

    /**
     * Modal warning that only its Close button dismisses.
     */
    private void warnPaperError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(paymentActivity);
        builder.setCancelable(false).setMessage("Please check paper!").setIcon(R.drawable.icon_printer).setPositiveButton("Close", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }


    /**
     * Show a Dialog to print consumer copy
     *
     * @param printMode
     */
    public void showPrinterAutoDialog(boolean printMode) {
        System.out.println("showPrinterAutoDialog_mode :" + printMode);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_auto_print_request, null);
        Button button_print_confirm = dialogLayout.findViewById(R.id.button_print_confirm);
        Button button_print_cancel = dialogLayout.findViewById(R.id.button_print_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogLayout);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        button_print_cancel.setOnClickListener(v -> alertDialog.dismiss());
        // Prints the customer copy for whatever transaction_id holds when the button is pressed.
        button_print_confirm.setOnClickListener(v -> {
            alertDialog.dismiss();
            printChargeSlip(transaction_id, printTypeCustomer);
        });

    }


    public void startProgress() {

    }


    public void showProcessing( String message) {

    }


    public void showDoubleTapWarning(String transactionType) {
        //Ignore
    }


    /**
     * Only stores the result; it is shown by the posted replay in onViewCreated, or when
     * showUpiResult is called directly.
     */
    public void setResult( HashMap<String , String> resultData,String resultStatus ) {
        System.out.println("UPI-setResult : "+resultStatus);

        this.resultData=resultData;
        this.resultStatus=resultStatus;
    }


    /**
     * Must be set before onViewCreated runs for the listener to be notified.
     */
    public void setAction( Action action) {
        this.action = action;
    }

    /**
     * Posts to the UI thread, so callers can report the button state from any thread.
     */
    public void showCancelButtonVisibleStatus(boolean visibility) {
        Timber.i("showCancelButtonVisibleStatus : %s", visibility);
        paymentActivity.runOnUiThread(new Runnable( ) {
            @Override
            public void run() {
                if(visibility){
                    cancelTransaction.setVisibility(View.VISIBLE);
                }
                else{
                    cancelTransaction.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Callback from {@link CardDetectFragment}. All these methods are invoked from UI thread.
     */
    interface Action {

        /**
         * Called once per view creation after all views and listeners are ready, and before the
         * posted UPI replay runs.
         */
        void onViewCreated();

    }
}
