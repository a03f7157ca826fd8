/*
 * Runs one AEPS transaction screen inside the hosting CommonPaymentActivity, first collecting
 * input and then showing the result. The user picks a bank from the terminal's IIN sets and enters
 * a UID or VID. Fund Transfer also needs beneficiary details, and an amount may be entered.
 * Validated input goes into the TransactionAmountParameters singleton before control passes to the
 * activity's fingerprint scanner. The activity then calls showProgressScreen and one of the
 * transactionSuccess, transactionFailed or authentication result methods, which switch to a
 * summary panel and start an auto-dismiss countdown. isSuccess and txt_message hold the result for
 * finishTransaction, which either completes or cancels through the activity. isPrinting decides
 * whether the countdown's end may call it.
 */
package in.raltevik.payment.sdk.aeps;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import in.raltevik.payment.sdk.ApiResponse;
import in.raltevik.payment.sdk.CommonPaymentActivity;
import in.raltevik.payment.sdk.RaltevikPaymentConstants;
import in.raltevik.payment.sdk.PaymentActivity;
import in.raltevik.payment.sdk.PaymentManager;
import in.raltevik.payment.sdk.PrinterManager;
import in.raltevik.payment.sdk.PrinterStatusInterface;
import in.raltevik.payment.sdk.R;
import in.raltevik.payment.sdk.TerminalParameters;
import in.raltevik.payment.sdk.Utils;
import in.raltevik.payment.sdk.utils.ShareUtils;
import in.raltevik.payment.sdk.utils.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class AepsDetectFragment extends Fragment {


 /**
  * Card holding the selected bank; it is hidden for authentication when a merchant Aadhaar number
  * is required.
  */
 ConstraintLayout bank_card;


    //all view of bank select and add amount
    View view;
    /**
     * aeps is the root that takes the themed background. aeps_summary_view is the result panel
     * used only by the two authentication result methods, separate from containerSummaryView.
     */
    ConstraintLayout aeps, aeps_summary_view;
    /**
     * Input step panels. The load* methods and the result handlers toggle their visibility to move
     * between the steps.
     */
    View
            viewSelectBank,
            viewSelectAadhaar,
            viewSelectBeneficiaryAadhaar,
            viewSelectAmount,
            viewProcessing;

    TextView
            textViewSelectedBankName,
            textViewTitle,
            textViewMerchantName,
            aeps_success_merchantName,
            aeps_txt_status_message,
            aeps_txt_success_date;
    LinearLayout
            success_amount_layout;
    /**
     * Labels on the success and failure summaries, filled in by transactionSuccess and
     * transactionFailed.
     */
    TextView
            textViewSuccessTime,
            textViewSuccessMessage,
            textViewSuccessPaymentMode,
            textViewSuccessAmount,
            textViewSuccessTxnType,
            textViewSuccessProcessingTime,
            textViewSuccessRRN,
            textViewFailedMerchantName,
            textViewFailedAmount,
            textViewFailedMessage,
            textViewFailedTime;
    ImageView imgSelectedBankLogo;
    ImageView imgviewClose;
    EditText editTextSearchBank;
    EditText editAadhaarNumber;
    EditText editTextBeneficiaryAadhaar;
    EditText editTextBeneficiaryName;
    EditText editTextAmount;

    Spinner spinnerSelectBeneficiaryBank;
    RadioGroup radioGroup;
    RadioGroup radioGroupBeneficiary;

    RadioButton radioButton;
    RadioButton radioButtonBeneficiary;

    Button
            buttonSubmitAadhaar,
            buttonSubmitAmount,
            buttonPrintReceipt,
            buttonDoneTransaction,aeps_button_done_transaction,
            buttonFailedDoneTransaction,
            buttonFailedPrint;

    ConstraintLayout containerSummaryView;

    LinearLayout containerSummaryFailedView;


    ImageView imageViewSendSMS;
    ImageView imageViewSendEmail;

    LottieAnimationView lottieViewSuccess,aeps_lottie_view_success;
    LottieAnimationView lottieViewFailed;
    LottieAnimationView lottie_view;

    ImageView toolbarIcon;
    TextView txt_signature_status;
    TextView transaction_description;

    LinearLayoutCompat layout_share;
    TableLayout table;
    ConstraintLayout layout_bottom_card;
    LinearLayout layout_bottom_card_failed;
    Button button_retry_card;

    LinearLayout auth_amt;
    LinearLayout layout_amount_failed;


    /**
     * Rebuilt by updateBankAdapter on each list change, whether a full reload or a search filter.
     */
    AdapterSelectBank adapterSelectBank;

    ArrayList<String> bankNameList;
    /**
     * Each beneficiary list starts with a placeholder at index 0 ("Select Bank", an empty logo, an
     * empty IIN), so spinner position p maps to IIN set entry p - 1.
     */
    ArrayList<String> beneficiaryBankNameList;

    ArrayList<String> bankLogoList;
    ArrayList<String> beneficiaryBankLogoList;

    ArrayList<String> bankIINList;
    ArrayList<String> beneficiaryBankIINList;

    /**
     * printCopyFlag chooses the print mode and flips after a successful print. isPrinting blocks
     * the countdown from finishing the transaction. isProcessingStarted decides whether the close
     * icon asks for confirmation.
     */
    boolean isPrinting = false, printCopyFlag = true, isProcessingStarted = false;

    String selectedAadhaarType;
    /**
     * typeUID is static, so it is already set when this instance initializer runs. Both the sender
     * and beneficiary types therefore start as "UID".
     */
    String selectedBeneficiaryAadhaarType = selectedAadhaarType = typeUID;

    /**
     * Compared with equals in the validators, so the radio handlers must assign exactly these
     * objects' values.
     */
    public static String typeUID = "UID";
    public static String typeVID = "VID";
    /**
     * Beneficiary bank chosen in the spinner. An empty string means no bank is chosen, and
     * validFundTransferDetails rejects it.
     */
    String selectedBankName = "";
    String selectedBankIIN = "";

    /**
     * Null until a success result carries a "transaction_id" key or a failure passes a non-empty
     * tid. It is used by printing and by SMS or email sharing.
     */
    String transaction_id;



    RecyclerView recyclerViewAllBanks;


    /**
     * Full bank list from the IIN sets. Filtering reads from it and never changes it, so each new
     * query searches the whole list.
     */
    List<AepsBankData> listBankData = new ArrayList<>();


    AdapterCustomSpinner adapterCustomSpinner;
    CommonPaymentActivity commonPaymentActivity;

    /**
     * The processing sheet is built once in initView. It is non-draggable and non-cancelable so
     * the user cannot dismiss it while a print is in progress.
     */
    BottomSheetBehavior bottomSheetBehaviorProcessing;
    BottomSheetDialog bottomSheetProcessing = null;
    /**
     * Reached only through this reference by showBottomSheetProcessing and
     * hideBottomSheetProcessing, which do nothing once it is cleared.
     */
    WeakReference<BottomSheetDialog> weakReference_bottomSheetProcessing;

    //variables
    String txt_message = null;
    /**
     * Result flag read by finishTransaction. The success handlers set it true and the failure
     * handlers set it false.
     */
    boolean isSuccess = false;
    String mTransactionType;

     /**
      * True while ticks arrive. It is cleared on finish and by cancelTimer.
      */
     boolean isTimerRunning=false;



    /**
     * Last whole-second value shown on the Done buttons.
     */
    long timerPrintStatus;

    /**
     * Completes through the activity after a success, otherwise cancels with the last stored
     * message. If no failure has stored a message yet, for example when closing before any result,
     * the message passed is null.
     */
    public void finishTransaction() {
        if(isSuccess){
            commonPaymentActivity.completeTransaction(500,true);
        }else{
            commonPaymentActivity.cancelTransaction(txt_message);
        }
    }

    /**
     * The transaction type label is shown as the title and compared, case-insensitively, with
     * "Fund Transfer", "Purchase", "Withdrawal" and "Cash Deposit" to choose the flow.
     */
    public AepsDetectFragment(CommonPaymentActivity commonPaymentActivity , String transactionType) {
        this.commonPaymentActivity = commonPaymentActivity;
        this.mTransactionType = transactionType;
    }


    /**
     * The duration is read from RaltevikPaymentConstants when the fragment instance is built, and
     * ticks come once per second. The timer is created here but only runs once scheduleTimeOut
     * starts it.
     */
    CountDownTimer countDownTimer = new CountDownTimer(RaltevikPaymentConstants.getInstance().SUCCESS_DISMISS_TIMEOUT, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms left shows as 4 seconds.
            long seconds = millisUntilFinished / 1000;
            updateTimerUI(seconds);
            Timber.i("Exiting in " + (int) seconds + " seconds");
            isTimerRunning=true;
        }

        @Override
        public void onFinish() {
            isTimerRunning=false;
            // Skipped after cancelTimer has run, until scheduleTimeOut starts the countdown for a
            // new result.
            if (!isPrinting) {
                finishTransaction();
            }
        }
    };

    /**
     * The back callback is registered with the fragment as lifecycle owner, so it applies only
     * while this fragment is alive. Back never pops the screen directly and always goes to the
     * activity's confirmation dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callback to handle the back button press
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Call confirmation dialog for navigating back
                commonPaymentActivity.confirmTransactionDialog();
            }
        };

        // Add the callback to the fragment
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because later handlers use it for hideKeyboard and for
        // looking up radio buttons.
        view = inflater.inflate(R.layout.raltevik_fragment_aeps_detect, container, false);

        initView(view);

        // The processing container starts hidden even if the layout shows it; only
        // showProgressScreen reveals it.
        if (viewProcessing.getVisibility() == View.VISIBLE) {
            viewProcessing.setVisibility(View.GONE);
        }

        return view;
    }

    private void initView(View view) {

        // Views of the authentication result panel. These are separate from the payment summary
        // views bound further down.
        aeps_summary_view=view.findViewById(R.id.aeps_summary_view);
        aeps_success_merchantName=view.findViewById(R.id.aeps_success_merchantName);
        aeps_txt_success_date=view.findViewById(R.id.aeps_txt_success_date);
        aeps_txt_status_message=view.findViewById(R.id.aeps_txt_status_message);
        aeps_button_done_transaction=view.findViewById(R.id.aeps_button_done_transaction);
        aeps_lottie_view_success=view.findViewById(R.id.aeps_lottie_view_success);



        imgviewClose = view.findViewById(R.id.imgview_close);
        viewSelectBank = view.findViewById(R.id.view_aeps_select_bank);
        viewSelectAadhaar = view.findViewById(R.id.view_aeps_select_aadhaar);
        viewSelectBeneficiaryAadhaar = view.findViewById(R.id.view_beneficiary_layout);
        viewSelectAmount = view.findViewById(R.id.view_aeps_select_amount);
        viewProcessing = view.findViewById(R.id.container_text_processing);
        viewEditSelectedBank = view.findViewById(R.id.view_edit_bank);
        imgSelectedBankLogo = view.findViewById(R.id.image_bank_logo);
        textViewSelectedBankName = view.findViewById(R.id.text_bank_name);
        textViewTitle = view.findViewById(R.id.title);
        editTextAmount = view.findViewById(R.id.edit_text_amount);
        editTextSearchBank = view.findViewById(R.id.search_bank);
        editAadhaarNumber = view.findViewById(R.id.edit_aadhaar_number);
        editTextBeneficiaryName = view.findViewById(R.id.edit_beneficiary_number);
        editTextBeneficiaryAadhaar = view.findViewById(R.id.edit_beneficiary_aadhaar_number);
        spinnerSelectBeneficiaryBank = view.findViewById(R.id.spinner_beneficiary_bank);
        radioGroup = view.findViewById(R.id.radioGroup);

        layout_share = view.findViewById(R.id.layout_share);
        radioGroupBeneficiary = view.findViewById(R.id.rg_beneficiary);
        buttonSubmitAadhaar = view.findViewById(R.id.button_submit_aadhaar);
        buttonSubmitAmount = view.findViewById(R.id.button_submit_amount);

        toolbarIcon = view.findViewById(R.id.toolbar_icon);


        // summary fragment
        bank_card = view.findViewById(R.id.bank_card);
        table = view.findViewById(R.id.table);
        lottie_view = view.findViewById(R.id.lottie_view);
       layout_bottom_card_failed = view.findViewById(R.id.layout_bottom_card_failed);

        txt_signature_status = view.findViewById(R.id.txt_signature_status);


        // The sheet uses the bottom_loader layout and opens fully expanded. With cancelable and
        // touch-outside both off, only hideBottomSheetProcessing closes it.
        bottomSheetProcessing = new BottomSheetDialog(requireContext(), R.style.SheetDialog);
        bottomSheetProcessing.setContentView(R.layout.bottom_loader);
        bottomSheetBehaviorProcessing = bottomSheetProcessing.getBehavior();
        bottomSheetBehaviorProcessing.setDraggable(false);
        bottomSheetBehaviorProcessing.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetProcessing.setCancelable(false);
        bottomSheetProcessing.setCanceledOnTouchOutside(false);
        weakReference_bottomSheetProcessing = new WeakReference<>(bottomSheetProcessing);

        recyclerViewAllBanks = view.findViewById(R.id.recycler_all_banks);
        // The bank list scrolls vertically; updateBankAdapter supplies its adapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(commonPaymentActivity);
        recyclerViewAllBanks.setLayoutManager(linearLayoutManager);



        containerSummaryView = view.findViewById(R.id.container_summary_view);
        aeps = view.findViewById(R.id.aeps);
        textViewMerchantName = view.findViewById(R.id.txt_success_merchantName);
        textViewSuccessTime = view.findViewById(R.id.txt_success_date);
        lottieViewSuccess = view.findViewById(R.id.lottie_view_success);
        success_amount_layout = view.findViewById(R.id.success_amount_layout);
        textViewSuccessMessage = view.findViewById(R.id.txt_status_message);
        textViewSuccessAmount = view.findViewById(R.id.txt_success_amount);
        textViewSuccessTxnType = view.findViewById(R.id.txt_success_txn_type);
        textViewSuccessPaymentMode = view.findViewById(R.id.txt_success_payment_mode);
        textViewSuccessProcessingTime = view.findViewById(R.id.txt_success_process_time);
        textViewSuccessRRN = view.findViewById(R.id.txt_success_transaction_rrn);
        imageViewSendSMS = view.findViewById(R.id.img_send_sms);
        imageViewSendEmail = view.findViewById(R.id.img_send_gmail);
        buttonPrintReceipt = view.findViewById(R.id.button_print_slip);
        buttonDoneTransaction = view.findViewById(R.id.button_done_transaction);
        containerSummaryFailedView = view.findViewById(R.id.container_summary_failed_view);

        auth_amt = view.findViewById(R.id.auth_amt);
        textViewFailedMerchantName = view.findViewById(R.id.txt_failed_merchant_name);
        layout_amount_failed = view.findViewById(R.id.layout_amount_failed);
        textViewFailedTime = view.findViewById(R.id.txt_failed_date);
        lottieViewFailed = view.findViewById(R.id.lottie_view_failed);
        textViewFailedMessage = view.findViewById(R.id.txt_status_message_failed);
        textViewFailedAmount = view.findViewById(R.id.txt_failed_amount);
        button_retry_card = view.findViewById(R.id.button_retry_card);
        buttonFailedPrint = view.findViewById(R.id.button_failed_print);
        buttonFailedDoneTransaction = view.findViewById(R.id.button_failed_done);
        layout_bottom_card = view.findViewById(R.id.layout_bottom_card);


        // Get Focus and Open Keyboard On Bank SelectonView
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Asks the keyboard to open for the bank search field; SHOW_IMPLICIT leaves the decision
        // to the input method.
        imm.showSoftInput(editTextSearchBank, InputMethodManager.SHOW_IMPLICIT);

        // cancelTimer runs first so the countdown cannot call finishTransaction a second time
        // after this click has done so.
        buttonDoneTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                finishTransaction();
            }
        });


        // Done button of the authentication result panel; it follows the same order as the payment
        // Done button.
        aeps_button_done_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                finishTransaction();
            }
        });

        textViewTitle.setText(mTransactionType);

        // From here the close icon asks for confirmation instead of finishing. The result handlers
        // reset this to false.
        isProcessingStarted = true;

        ThemeUtils.setStatusBar(requireContext(), getActivity().getWindow());


        // The background is replaced only when a second logo drawable has been configured.
        if (!(RaltevikPaymentConstants.getInstance().getBitmapLogo2() == null)) {
            aeps.setBackground(RaltevikPaymentConstants.getInstance().getBitmapLogo2());
        }

        imageViewSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.share(commonPaymentActivity, "sms",transaction_id);
            }
        });

        // Stops the auto-dismiss first, so the screen stays open while the slip prints.
        // printCopyFlag picks mode 0 or 1, and a successful print flips the flag, so presses
        // alternate modes.
        buttonPrintReceipt.setOnClickListener(v -> {
            cancelTimer();
            if (printCopyFlag) {
                System.out.println("SuccessTransactionId:"+transaction_id);
                printChargeSlip(transaction_id, 0);
            } else {
                printChargeSlip(transaction_id, 1);
            }
        });

        // A failure that carries a transaction id prints a charge slip as a success does; without
        // an id the printer manager's declined slip is printed instead.
        buttonFailedPrint.setOnClickListener(v -> {
            cancelTimer();
            if(transaction_id !=null && !transaction_id.isEmpty()){
                if (printCopyFlag) {
                    printChargeSlip(transaction_id, 0);
                } else {
                    printChargeSlip(transaction_id, 1);
                }
            }else{
                PrinterManager.getInstance().printDeclinedSlip();
            }
        });


        imageViewSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.share(commonPaymentActivity, "email",transaction_id);
            }
        });




        try {
            System.out.println("APP_VERSION : 4.0.20");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        // Before processing starts, or once a result has arrived, close finishes at once. While
        // processing, it routes to the activity's confirmation dialog.
        imgviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if(! isProcessingStarted){
                    finishTransaction();
                }else {
                    commonPaymentActivity.confirmTransactionDialog();
                }
            }
        });





        Tools.disableCopyPasteOperations(editAadhaarNumber);
        Tools.disableCopyPasteOperations(editTextBeneficiaryAadhaar);


        // Authentication skips bank selection entirely. It either asks for the Aadhaar number or,
        // when the merchant setting does not require it, goes straight to the scanner.
        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_AUTHENTICATION) {
            viewSelectBank.setVisibility(View.GONE);
            viewEditSelectedBank.setVisibility(View.GONE);

             if(RaltevikPaymentConstants.getInstance().getMerchantAadharRequiredStatus())
            {
                bank_card.setVisibility(View.GONE);
                viewSelectAadhaar.setVisibility(View.VISIBLE);
                editAadhaarNumber.setEnabled(true);
                editAadhaarNumber.setClickable(true);
             }else{

                 Toast.makeText(getContext(), "Aadhaar Not Required", Toast.LENGTH_SHORT).show();

                 commonPaymentActivity.startFingerPrintScanner();
             }
        } else {
            // All other types start on the bank list, with the edit-bank control visible.
            viewSelectBank.setVisibility(View.VISIBLE);
            viewEditSelectedBank.setVisibility(View.VISIBLE);
            editAadhaarNumber.setEnabled(true);
            editAadhaarNumber.setClickable(true);
        }


        // The search text is cleared before returning to the bank list. This fires the text
        // watcher, so the full list reloads.
        viewEditSelectedBank.setOnClickListener(v -> {
            hideKeyboard(view);
            editTextSearchBank.setText("");
            loadSelectBankDetails();
        });

        // Spinner choices feed selectedBankName and selectedBankIIN, which
        // receiverValidationSuccess later copies into TransactionAmountParameters.
        spinnerSelectBeneficiaryBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the "Select Bank" placeholder and clears the choice. Position 3
                // reads the third IIN set entry through the index-aligned beneficiaryBankIINList.
                if (position != 0) {
                    selectedBankName = adapterCustomSpinner.getItem(position);
                    selectedBankIIN = beneficiaryBankIINList.get(position);
                }else{
                    selectedBankName="";
                    selectedBankIIN="";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedBankName="";
                selectedBankIIN="";
            }

        });


        // Search reacts on each edit. One character or none reloads the full list, and two or more
        // filter it; typing "s" keeps everything, while "sb" narrows it.
        editTextSearchBank.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 1) {
                    filterIINData(charSequence.toString());
                } else {
                    getIinFileData();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });



        // Switching between UID and VID clears the entered number, so a value typed for one type
        // is never validated as the other.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            radioButton = view.findViewById(checkedId);
            editAadhaarNumber.setText("");

            // A cleared group reports NO_ID; the type and hint then stay as they were.
            if (checkedId != View.NO_ID) {

                // Any button whose label is not "UID", ignoring case, is treated as VID.
                if (radioButton.getText().toString().equalsIgnoreCase("UID")) {
                    selectedAadhaarType = typeUID;//"UID"
                    editAadhaarNumber.setHint("Enter UID");
                } else {
                    selectedAadhaarType = typeVID;//"VID"
                    editAadhaarNumber.setHint("Enter VID");
                }
            }

        });

        // Same UID/VID switch for the beneficiary number in the Fund Transfer section.
        radioGroupBeneficiary.setOnCheckedChangeListener((group, checkedId) -> {
            radioButtonBeneficiary = view.findViewById(checkedId);
            editTextBeneficiaryAadhaar.setText("");

            if (checkedId != View.NO_ID) {

                if (radioButtonBeneficiary.getText().toString().equalsIgnoreCase("UID")) {
                    selectedBeneficiaryAadhaarType = typeUID;//"UID"
                    editTextBeneficiaryAadhaar.setHint("Enter UID");
                } else {
                    selectedBeneficiaryAadhaarType = typeVID;//"VID"
                    editTextBeneficiaryAadhaar.setHint("Enter VID");
                }
            }

        });


        // Validation runs in order, sender first, then the beneficiary fields, then the
        // beneficiary number. Each failing check shows its own toast and stops the chain.
        buttonSubmitAadhaar.setOnClickListener(v -> {

            hideKeyboard(view);

            if (senderValidationSuccess()) {

                if (mTransactionType.equalsIgnoreCase("Fund Transfer")) {
                    if (validFundTransferDetails()) {
                        if (receiverValidationSuccess()) {

                            // When isNavigateFromSDK is set, the amount comes from the activity
                            // and the amount step is skipped.
                            if (!PaymentManager.getInstance().isNavigateFromSDK) {
                                loadAmountDetailsView();
                            } else {
                                TransactionAmountParameters.getInstance().setTransactionGlobalAmount(commonPaymentActivity.getTrasactionamount());
                                commonPaymentActivity.startFingerPrintScanner();
                            }

                        }
                    }

                } else if (mTransactionType.equalsIgnoreCase("Purchase") ||
                        mTransactionType.equalsIgnoreCase("Withdrawal") ||
                        mTransactionType.equalsIgnoreCase("Fund Transfer") ||
                        mTransactionType.equalsIgnoreCase("Cash Deposit")) {

                    if (!PaymentManager.getInstance().isNavigateFromSDK) {
                        loadAmountDetailsView();
                    } else {
                        TransactionAmountParameters.getInstance().setTransactionGlobalAmount(commonPaymentActivity.getTrasactionamount());
                        commonPaymentActivity.startFingerPrintScanner();
                    }

                } else {
                    // Types not listed above need no amount and go straight to the fingerprint
                    // scanner.
                    commonPaymentActivity.startFingerPrintScanner();
                }

            }


        });

        buttonSubmitAmount.setOnClickListener(v -> {
            hideKeyboard(view);


            // Empty text, or text that does not parse as a double, is refused. The number must be
            // above zero before it is stored in both the activity and TransactionAmountParameters.
            if (!editTextAmount.getText().toString().equalsIgnoreCase("")) {
                double amount;
                try {
                    amount = Double.parseDouble(editTextAmount.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Please Enter Valid Amount", Toast.LENGTH_LONG).show();
                    return;
                }

                // For example, "0" and "-5" parse but are refused here, while "150.5" is stored as
                // 150.5.
                if (amount > 0.0) {
                    commonPaymentActivity.setTransactionamount(amount);
                    TransactionAmountParameters.getInstance().setTransactionGlobalAmount(amount);

                    commonPaymentActivity.startFingerPrintScanner();
                } else {
                    Toast.makeText(getActivity(), "Amount Should Be Greater Than Zero", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), "Please Enter Valid Amount", Toast.LENGTH_LONG).show();
            }


        });


        // Loads the bank list for the selection step. For Fund Transfer it also fills the
        // beneficiary lists before the spinner adapter is built from them, because the adapter
        // takes those lists.
        getIinFileData();
        if (this.mTransactionType.equalsIgnoreCase("Fund Transfer")) {
            getBeneficiaryBankDetails();
            adapterCustomSpinner = new AdapterCustomSpinner(commonPaymentActivity, beneficiaryBankLogoList, beneficiaryBankNameList);
            spinnerSelectBeneficiaryBank.setAdapter(adapterCustomSpinner);
        }


        // Retry sets a new CRN_U, stops the countdown and restarts the scanner on the hosting
        // activity cast to PaymentActivity.
        button_retry_card.setOnClickListener(v -> {
            System.out.println("aeps_retry");
            // nextInt(20000) + 10000 gives 10000 to 29999, so a draw of 5 yields "AA10005".
            String Crn = "AA" + String.valueOf(new Random(System.currentTimeMillis()).nextInt(20000) + 10000);
            RaltevikPaymentConstants.getInstance().setCRN_U(Crn);
            System.out.println("aeps_retry_crnu" + Crn);
            cancelTimer();
            ((PaymentActivity)getActivity()).startFingerPrintScanner();
        });
        // Same order as the success Done button: the timer is stopped before finishTransaction, so
        // it cannot fire again.
        buttonFailedDoneTransaction.setOnClickListener(v -> {
            System.out.println("aeps_failed_finished");
            cancelTimer();
            hideKeyboard(view);
            finishTransaction();

        });




        // Applies the configured logo, background and primary colours to the toolbar, the buttons
        // and the bottom cards.
        ThemeUtils.setLogo(toolbarIcon);
        ThemeUtils.setBackground(aeps);

        ThemeUtils.setPrimaryBtnColor(buttonSubmitAadhaar);
        ThemeUtils.setPrimaryBtnColor(buttonSubmitAmount);
        ThemeUtils.setPrimaryColor(layout_bottom_card);
        ThemeUtils.setPrimaryColor(buttonPrintReceipt);
        ThemeUtils.setPrimaryColor(buttonDoneTransaction);
        ThemeUtils.setPrimaryColor(layout_bottom_card_failed);
        ThemeUtils.setPrimaryColor(buttonFailedDoneTransaction);
        ThemeUtils.setPrimaryColor(button_retry_card);
        ThemeUtils.setPrimaryColor(buttonFailedPrint);
        ThemeUtils.setPrimaryColor(aeps_button_done_transaction);

    }




    /**
     * Shows the processing sheet, then asks PaymentManager for the slip. Both modes make the same
     * request and differ only in which value printCopyFlag takes after a print returns 0. Either
     * callback hides the sheet.
     */
    private void printChargeSlip(String transactionId, int mode) {

        System.out.println("aeps_charge_slip_ "+transactionId);

        showBottomSheetProcessing();
        // Mode 0 comes from printCopyFlag being true.
        if (mode == 0) {
            PaymentManager.getInstance().printChargeSlip(requireContext(), transactionId,
                    TerminalParameters.getInstance().getLoginToken(),
                    RaltevikPaymentConstants.getInstance().IS_PRODUCTION, false,
                    new PrinterStatusInterface() {
                        @Override
                        public void downloadStatus(boolean status) {

                            System.out.println("downloadStatus : "+status);

                            // Printing runs when the download status callback arrives, whatever
                            // the status value; only a return of 0 changes the flag.
                            int printer_ret=PaymentManager.getInstance().printChargeSlipHelper(0, null);
                            System.out.println("aeps_printer_ret : "+printer_ret);

                            // Setting false makes the next press use mode 1.
                            if(printer_ret == 0){
                                printCopyFlag = false;
                            }
                            hideBottomSheetProcessing();
                        }

                        @Override
                        public void printerFailed() {

                            System.out.println("printerFailed : ");

                            // A printer failure closes the sheet and leaves printCopyFlag as it
                            // was, so the next press repeats the same mode.
                            hideBottomSheetProcessing();
                        }
                    });


        } else {
            PaymentManager.getInstance().printChargeSlip(requireContext(), transactionId,
                    TerminalParameters.getInstance().getLoginToken(),
                    RaltevikPaymentConstants.getInstance().IS_PRODUCTION, false,
                    new PrinterStatusInterface() {
                        @Override
                        public void downloadStatus(boolean status) {

                            System.out.println("downloadStatus : "+status);

                            int printer_ret=PaymentManager.getInstance().printChargeSlipHelper(0, null);
                            System.out.println("aeps_printer_ret : "+printer_ret);

                            if(printer_ret == 0){
                                // Setting true sends the next press back to mode 0.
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
        System.out.println("printChargeSlip-end-"+printCopyFlag);

    }

    /**
     * Stores the beneficiary details in TransactionAmountParameters when they pass. It relies on
     * validFundTransferDetails having run first for the emptiness checks.
     */
    private boolean receiverValidationSuccess() {


        // Only a UID is format-checked, with its spaces removed.
        if (selectedBeneficiaryAadhaarType.equals(typeUID)) {
            if (Tools.validateAadharNumber(editTextBeneficiaryAadhaar.getText().toString().replace(" ", ""))) {
                TransactionAmountParameters.getInstance().setBeneficiaryAadhaarIdType(typeUID);
                // The stored number is trimmed, not space-stripped, so inner spaces the user typed
                // are kept.
                TransactionAmountParameters.getInstance().setBeneficiaryAadhaarNumber(editTextBeneficiaryAadhaar.getText().toString().trim());
                TransactionAmountParameters.getInstance().setBeneficiaryName(editTextBeneficiaryName.getText().toString().trim());
                TransactionAmountParameters.getInstance().setBeneficiaryIIN(selectedBankIIN);
                TransactionAmountParameters.getInstance().setBeneficiaryBankName(selectedBankName);
                return true;
            } else {
                Toast.makeText(commonPaymentActivity, "Invalid beneficiary UID", Toast.LENGTH_LONG).show();
                editTextBeneficiaryAadhaar.setFocusable(true);
                return false;
            }
        } else {
            // A VID is stored without any format check. Only the earlier non-empty check in
            // validFundTransferDetails applies.
            TransactionAmountParameters.getInstance().setBeneficiaryAadhaarIdType(typeVID);
            TransactionAmountParameters.getInstance().setBeneficiaryAadhaarNumber(editTextBeneficiaryAadhaar.getText().toString().trim());
            TransactionAmountParameters.getInstance().setBeneficiaryName(editTextBeneficiaryName.getText().toString().trim());
            TransactionAmountParameters.getInstance().setBeneficiaryIIN(selectedBankIIN);
            TransactionAmountParameters.getInstance().setBeneficiaryBankName(selectedBankName);
            return true;
        }


    }

    /**
     * Validates the sender number for the selected type and stores it with its type in
     * TransactionAmountParameters. It returns false after a toast when the number is empty or
     * fails the UID check.
     */
    private boolean senderValidationSuccess() {

        if (selectedAadhaarType.equals(typeUID)) {
            if (!editAadhaarNumber.getText().toString().trim().equalsIgnoreCase("")) {
                // Spaces are removed only for validation, so "1234 5678" is checked as "12345678".
                if (Tools.validateAadharNumber(editAadhaarNumber.getText().toString().replace(" ", ""))) {
                    TransactionAmountParameters.getInstance().setAadhaarIdType(typeUID);
                    TransactionAmountParameters.getInstance().setAadhaarNumber(editAadhaarNumber.getText().toString().trim());
                    // Card holder name and mobile number are reset to empty strings for each
                    // accepted submission.
                    TransactionAmountParameters.getInstance().setCardHolderName("");
                    TransactionAmountParameters.getInstance().setMobileNumber("");
                    return true;
                } else {
                    Toast.makeText(commonPaymentActivity, "Invalid UID", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(commonPaymentActivity, "Please enter UID", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // A VID only has to be non-blank.
            if (!editAadhaarNumber.getText().toString().trim().equalsIgnoreCase("")) {
                TransactionAmountParameters.getInstance().setAadhaarIdType(typeVID);
                TransactionAmountParameters.getInstance().setAadhaarNumber(editAadhaarNumber.getText().toString().trim());
                TransactionAmountParameters.getInstance().setCardHolderName("");
                TransactionAmountParameters.getInstance().setMobileNumber("");
                return true;
            } else {
                Toast.makeText(commonPaymentActivity, "Please enter VID", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

    }

    /**
     * Checks in order the beneficiary number, the name, the bank IIN and the bank name. The first
     * failing check sets the toast, and the method returns false.
     */
    private boolean validFundTransferDetails() {

        boolean isVerified = false;
        // The number is tested untrimmed, so whitespace alone passes here.
        if (!editTextBeneficiaryAadhaar.getText().toString().equalsIgnoreCase("")) {
            if (!editTextBeneficiaryName.getText().toString().trim().equalsIgnoreCase("")) {
                // The spinner sets the IIN and the name together, so both are empty only when the
                // placeholder or nothing is selected.
                if (!selectedBankIIN.equalsIgnoreCase("")) {
                    if (!selectedBankName.equalsIgnoreCase("")) {
                        isVerified = true;
                    } else {
                        Toast.makeText(commonPaymentActivity, "Select bank", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(commonPaymentActivity, "Select bank", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(commonPaymentActivity, "Enter beneficiary name", Toast.LENGTH_SHORT).show();
                editTextBeneficiaryName.setFocusable(true);
            }
        } else {
            Toast.makeText(commonPaymentActivity, "Invalid Beneficiary ID", Toast.LENGTH_SHORT).show();
            editTextBeneficiaryAadhaar.setFocusable(true);
        }


        return isVerified;

    }

    /**
     * Returns from the Aadhaar step to the bank list.
     */
    private void loadSelectBankDetails() {
        if (viewSelectAadhaar.getVisibility() == View.VISIBLE) {
            viewSelectAadhaar.setVisibility(View.GONE);
        }
        if (viewSelectBank.getVisibility() == View.GONE) {
            viewSelectBank.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds listBankData from the terminal's IIN sets and shows it. A null or empty set leaves
     * the list empty and shows an empty adapter.
     */
    private void getIinFileData() {
        System.out.println("FetchIINFiles");

        // Cleared first so repeated reloads, one per short search text, do not duplicate entries.
        listBankData.clear();
        bankNameList = new ArrayList<>();
        bankNameList.add("Select Bank");
        bankLogoList = new ArrayList<>();
        bankLogoList.add("");
        bankIINList = new ArrayList<>();
        bankIINList.add("");

        List<ApiResponse.IINFile> iinFiles;
        iinFiles = TerminalParameters.getInstance().getIINSets();

        if (iinFiles != null) {
            if (iinFiles.size() != 0) {
                for (int i = 0; i < iinFiles.size(); i++) {
                    AepsBankData data = new AepsBankData();
                    data.bankName = iinFiles.get(i).BankName;
                    data.bankIIN = iinFiles.get(i).IIN;
                    data.bankLogo = iinFiles.get(i).logo;
                    listBankData.add(data);
                }
            } else {
                System.out.println("IIN_SIZE:" + "Empty");
            }
        } else {
            System.out.println("IIN_SIZE:" + "Empty");
        }
        // The full list is pushed even when empty, which also replaces any earlier filtered
        // adapter.
        updateBankAdapter(listBankData);
    }

    /**
     * Builds a new adapter each call. The click callback copies the chosen bank's name, IIN and
     * logo into TransactionAmountParameters before opening the Aadhaar step.
     */
    public void updateBankAdapter(List<AepsBankData> listAllBanks) {
        adapterSelectBank = new AdapterSelectBank(commonPaymentActivity, listAllBanks, data -> {
            TransactionAmountParameters.getInstance().setBankName(data.bankName);
            TransactionAmountParameters.getInstance().setBankIIN(data.bankIIN);
            TransactionAmountParameters.getInstance().setBankLogo(data.bankLogo);
            loadAadhaarDetailsView();
        });
        recyclerViewAllBanks.setAdapter(adapterSelectBank);

    }

    /**
     * Case-insensitive substring match on the bank name, copied into new entries; "state" matches
     * "STATE BANK". The filtered list may be empty, which shows no banks.
     */
    private void filterIINData(String queryText) {
        List<AepsBankData> filtered = new ArrayList<>();

        // With no loaded banks the adapter is left as it was.
        if (!queryText.isEmpty() && listBankData.size() > 0) {
            for (int i = 0; i < listBankData.size(); i++) {
                if (listBankData.get(i).bankName.toLowerCase().contains(queryText.toLowerCase())) {
                    AepsBankData data = new AepsBankData();
                    data.bankName = listBankData.get(i).bankName;
                    data.bankIIN = listBankData.get(i).bankIIN;
                    data.bankLogo = listBankData.get(i).bankLogo;
                    filtered.add(data);
                }
            }
            updateBankAdapter(filtered);
        }
    }

    /**
     * Fills the three index-aligned beneficiary lists from the IIN sets, each after its
     * placeholder.
     */
    private void getBeneficiaryBankDetails() {
        System.out.println("getBeneficiaryBankDetails - Init");
        beneficiaryBankNameList = new ArrayList<>();
        beneficiaryBankLogoList = new ArrayList<>();
        beneficiaryBankIINList = new ArrayList<>();

        beneficiaryBankNameList.add("Select Bank");
        beneficiaryBankLogoList.add("");
        beneficiaryBankIINList.add("");

        List<ApiResponse.IINFile> iinFiles = TerminalParameters.getInstance().getIINSets();
        // A null IIN set leaves only the placeholders, so the spinner offers just "Select Bank".
        if (iinFiles != null) {
            for (int i = 0; i < iinFiles.size(); i++) {
                beneficiaryBankNameList.add(iinFiles.get(i).BankName);
                beneficiaryBankLogoList.add(iinFiles.get(i).logo);
                beneficiaryBankIINList.add(iinFiles.get(i).IIN);
            }
        }


    }

    /**
     * Hides the bank and Aadhaar steps and shows amount entry. It is only reached when the amount
     * does not come from the SDK caller.
     */
    public void loadAmountDetailsView() {

        if (viewSelectBank.getVisibility() == View.VISIBLE) {
            viewSelectBank.setVisibility(View.GONE);
        }
        if (viewSelectAadhaar.getVisibility() == View.VISIBLE) {
            viewSelectAadhaar.setVisibility(View.GONE);
        }


        if (viewSelectAmount.getVisibility() == View.GONE) {
            viewSelectAmount.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Shows the Aadhaar step with the chosen bank's logo and name read back from
     * TransactionAmountParameters. The beneficiary section appears only for Fund Transfer.
     */
    private void loadAadhaarDetailsView() {
        hideKeyboard(view);
        if (viewSelectBank.getVisibility() == View.VISIBLE) {
            viewSelectBank.setVisibility(View.GONE);
        }
        if (viewSelectAadhaar.getVisibility() == View.GONE) {
            viewSelectAadhaar.setVisibility(View.VISIBLE);
        }

        if (mTransactionType.equalsIgnoreCase("Fund Transfer")) {
            if (viewSelectBeneficiaryAadhaar.getVisibility() == View.GONE) {
                viewSelectBeneficiaryAadhaar.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewSelectBeneficiaryAadhaar.getVisibility() == View.VISIBLE) {
                viewSelectBeneficiaryAadhaar.setVisibility(View.GONE);
            }
        }
        // Picasso loads the logo asynchronously into the bank image.
        Picasso.get().load(TransactionAmountParameters.getInstance().getBankLogo()).into(imgSelectedBankLogo);
        textViewSelectedBankName.setText(TransactionAmountParameters.getInstance().getBankName());

    }


    /**
     * Edit-bank control. It is hidden for authentication and otherwise reopens the bank list.
     */
    View viewEditSelectedBank;

    /**
     * Hides the close icon, every input step and both payment summaries, then shows the processing
     * container.
     */
    public void showProgressScreen(String txt_message) {
        isProcessingStarted = true;
        if (imgviewClose.getVisibility() == View.VISIBLE) {
            imgviewClose.setVisibility(View.GONE);
        }
        if (viewSelectBank.getVisibility() == View.VISIBLE) {
            viewSelectBank.setVisibility(View.GONE);
        }

        if (viewSelectAadhaar.getVisibility() == View.VISIBLE) {
            viewSelectAadhaar.setVisibility(View.GONE);
        }

        if (viewSelectAmount.getVisibility() == View.VISIBLE) {
            viewSelectAmount.setVisibility(View.GONE);
        }
        if (containerSummaryView.getVisibility() == View.VISIBLE) {
            containerSummaryView.setVisibility(View.GONE);
        }
        if (containerSummaryFailedView.getVisibility() == View.VISIBLE) {
            containerSummaryFailedView.setVisibility(View.GONE);
        }
        if (viewProcessing.getVisibility() == View.GONE) {
            viewProcessing.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Fills the payment success summary and starts the countdown. All work is posted to the UI
     * thread, so the method may be called from any thread.
     */
    public void transactionSuccess(HashMap<String, String> kv, String txt_message) {


        System.out.println("AEPS-SUCCESS");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSuccess = true;//Set Final Status
                AepsDetectFragment.this.txt_message = txt_message; //Used For Button Done Action
                // Clearing this makes a close press finish at once instead of asking for
                // confirmation.
                isProcessingStarted = false;
                viewSelectBank.setVisibility(View.GONE);
                viewSelectAadhaar.setVisibility(View.GONE);
                viewSelectAmount.setVisibility(View.GONE);
                viewProcessing.setVisibility(View.GONE);
                imgviewClose.setVisibility(View.GONE);

                containerSummaryFailedView.setVisibility(View.GONE);
                containerSummaryView.setVisibility(View.VISIBLE);

                lottieViewSuccess.setAnimation(R.raw.success_animation);
                lottieViewSuccess.resumeAnimation();


                textViewMerchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                // Balance enquiry shows the passed message in the amount field. Mini statement
                // hides the amount row. All other types show the stored amount.
                if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY) {
                    textViewSuccessAmount.setText(txt_message);
                    textViewSuccessMessage.setText("Balance Enquiry Success");
                } else if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_MINI_STATEMENT) {

                    System.out.println("AepsMiniStatement-Success");

                    textViewSuccessMessage.setText("Mini Statement Success");
                    success_amount_layout.setVisibility(View.GONE);

                } else {
                    // The amount is printed from the double as Java formats it, so 150 shows as
                    // "150.0".
                    textViewSuccessAmount.setText(String.valueOf(TransactionAmountParameters.getInstance().getTransactionGlobalAmount()));
                    textViewSuccessMessage.setText("Payment Success");
                }
                textViewSuccessPaymentMode.setText("AEPS");
                // Keys in kv are optional; a missing "rrn" leaves the label as it was.
                if (kv.containsKey("rrn")) {
                    textViewSuccessRRN.setText(kv.get("rrn"));
                }

                // Kept for the print and share buttons; without the key an earlier id stays.
                if (kv.containsKey("transaction_id")) {
                    transaction_id= kv.get("transaction_id");
                }

                // With no "transaction_type" key, the label comes from the numeric transaction
                // type through Utils.
                if (kv.containsKey("transaction_type")) {
                    textViewSuccessTxnType.setText(kv.get("transaction_type"));
                } else {
                    String TransactionTypeValue = Utils.getTransactionTypeTextByInt(PaymentManager.getInstance().getTransactionType());
                    System.out.println("AEPS-TXN-TYPE  : "+TransactionTypeValue);
                    textViewSuccessTxnType.setText(TransactionTypeValue);
                }

                // An exception from the duration or date helpers is logged and leaves those labels
                // unset, while the rest of the summary still shows.
                try {
                    String TransactionDuration=Utils.calculateTransactionDuration();
                    textViewSuccessProcessingTime.setText(TransactionDuration);
                    textViewSuccessTime.setText(Utils.getCurrentDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Device config runs before the countdown, so print buttons are already set when
                // the timer starts.
                loadDeviceConfig();
                scheduleTimeOut();

            }
        });

    }


    /**
     * Shows the separate authentication result panel as a success and starts the countdown.
     * txt_message is not set here, so Done completes using only isSuccess.
     */
    public void transactionAuthenticationSuccess(HashMap<String, String> kv, String txt_message) {
        System.out.println("AEPS-AUTHENTICATION-SUCCESS");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSuccess = true;
                isProcessingStarted = false;
                viewProcessing.setVisibility(View.GONE);
                aeps_summary_view.setVisibility(View.VISIBLE);
                aeps_success_merchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                aeps_lottie_view_success.setAnimation(R.raw.success_animation);
                aeps_lottie_view_success.resumeAnimation();
                aeps_txt_status_message.setText("Authentication Success");
                aeps_txt_success_date.setText(Utils.getCurrentDate());
                loadDeviceConfig();
                scheduleTimeOut();
            }
        });


    }

    /**
     * Same authentication panel as the success case, with the failure animation and the message as
     * status. The message is stored for cancelTransaction when the screen finishes.
     */
    public void transactionAuthenticationFailed(String txt_message, String tid) {
        System.out.println("AePS-FAILED");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AepsDetectFragment.this.txt_message = txt_message;
                isSuccess = false;
                isProcessingStarted = false;
                viewProcessing.setVisibility(View.GONE);
                aeps_summary_view.setVisibility(View.VISIBLE);
                aeps_success_merchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                // The panel's single animation view shows either outcome, so the animation is set
                // again on each result.
                aeps_lottie_view_success.setAnimation(R.raw.failure_animation);
                aeps_lottie_view_success.resumeAnimation();
                aeps_txt_status_message.setText( txt_message);
                aeps_txt_success_date.setText(Utils.getCurrentDate());
                loadDeviceConfig();
                scheduleTimeOut();
            }
        });
    }


    /**
     * Reports the failure message through ShareUtils on the calling thread, then fills the failure
     * summary on the UI thread and starts the countdown.
     */
    public void transactionFailed(String txt_message, String tid) {

        System.out.println("AePS-FAILED");

        ShareUtils.sendTransactionStatus(commonPaymentActivity, txt_message);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AepsDetectFragment.this.txt_message = txt_message;
                isSuccess = false;
                isProcessingStarted = false;
                viewSelectBank.setVisibility(View.GONE);
                viewSelectAadhaar.setVisibility(View.GONE);
                viewSelectAmount.setVisibility(View.GONE);
                viewProcessing.setVisibility(View.GONE);
                imgviewClose.setVisibility(View.GONE);
                // The failed amount comes from the same shared value as the success amount, while
                // the auth_amt row is hidden.
                textViewFailedAmount.setText(String.valueOf(TransactionAmountParameters.getInstance().getTransactionGlobalAmount()));
                containerSummaryFailedView.setVisibility(View.VISIBLE);
                auth_amt.setVisibility(View.GONE);
                containerSummaryView.setVisibility(View.GONE);
                lottieViewFailed.setAnimation(R.raw.failure_animation);
                lottieViewFailed.resumeAnimation();
                textViewFailedMessage.setText(txt_message);
                textViewFailedMerchantName.setText(RaltevikPaymentConstants.getInstance().getMerchantName());
                buttonFailedPrint.setVisibility(View.GONE);
                try {
                    textViewFailedTime.setText(Utils.getCurrentDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A non-empty tid becomes the id used by failed-print and sharing; otherwise
                // the previous id stays.
                if (tid != null && !tid.isEmpty()) {
                    transaction_id = tid;
                }
                // txt_message was assigned at the top of this block, and checkRetryButtonStatus
                // reads it, so it must stay before this call.
                loadDeviceConfig();
                checkRetryButtonStatus();
                scheduleTimeOut();
            }
        });

    }


    /**
     * Retry visibility follows the retry setting, but a "Key Exchange Required" message always
     * hides it, whatever the setting.
     */
    private void checkRetryButtonStatus() {
        System.out.println("checkRetryButtonStatus");

        if(RaltevikPaymentConstants.getInstance().getRetryTxn()){
            retryVisibilityVisible();
        }else{
            retryVisibilityGone();
        }

        // Compared ignoring case; this runs after the setting check so it can override a shown
        // button.
        if (txt_message.equalsIgnoreCase("Key Exchange Required")) {
            retryVisibilityGone();
        }
    }



    /**
     * Acts only on a VISIBLE button; an INVISIBLE one stays as it is.
     */
    public void retryVisibilityGone(){
        if(button_retry_card.getVisibility() == View.VISIBLE) {
            button_retry_card.setVisibility(View.GONE);
            System.out.println("RetryVisibility : Gone");
        }
    }

    /**
     * Acts only on a GONE button; an INVISIBLE one stays hidden.
     */
    public void retryVisibilityVisible(){
        if(button_retry_card.getVisibility() == View.GONE) {
            button_retry_card.setVisibility(View.VISIBLE);
            System.out.println("RetryVisibility : Visible");
        }
    }

    /**
     * Called by every result handler before the countdown starts.
     */
    public void loadDeviceConfig(){
        loadVm30Config();
    }


    /**
     * Hides both print buttons; exceptions are caught and logged.
     */
    private void loadVm30Config() {
        try {
            buttonFailedPrint.setVisibility(View.GONE);
            buttonPrintReceipt.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadA75Config() {

        try {
            if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.AEPS_MINI_STATEMENT) {
                textViewSuccessMessage.setText("Mini Statement Success");
                buttonFailedPrint.setVisibility(View.GONE);
                buttonPrintReceipt.setVisibility(View.VISIBLE);
            } else {
                buttonFailedPrint.setVisibility(View.VISIBLE);
                buttonPrintReceipt.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any failure, such as a fragment with no activity, is swallowed, so this never throws to the
     * click handlers.
     */
    public void hideKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }



    /**
     * Writes "Done(n)" to both Done buttons; for example, 7 seconds left gives "Done(7)".
     */
    private void updateTimerUI(long second) {
        System.out.println("updateTimerUI");

        String buttonText = "Done(" + second + ")";
        timerPrintStatus = second;
        buttonDoneTransaction.setText(buttonText);
        buttonFailedDoneTransaction.setText(buttonText);
    }


    /**
     * Posted to the UI thread, as CountDownTimer callbacks and the button label updates run there.
     */
    private void scheduleTimeOut() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancel then start restarts from the full timeout, so a second result does not
                // run two countdowns; a new result's countdown closes the screen again.
                countDownTimer.cancel();
                isPrinting = false;
                countDownTimer.start();
            }
        });

    }

    /**
     * isPrinting is set here, so a later onFinish will not call finishTransaction until a new
     * result restarts the countdown. Labels drop the seconds suffix.
     */
    public void cancelTimer(){
        System.out.println("cancelTimer");
        isPrinting = true;
        isTimerRunning=false;
        countDownTimer.cancel();
        updateTimerUI(false);
    }

    /**
     * With false, resets both Done buttons to plain "Done"; with true, nothing changes.
     */
    private void updateTimerUI(boolean print) {
        System.out.println("updateTimerUI");
        String buttonText = "Done";
        if(!print){
            buttonFailedDoneTransaction.setText(buttonText);
            buttonDoneTransaction.setText(buttonText);
        }
    }

    /**
     * Shows the sheet on the UI thread; this can be called from the print flow.
     */
    private void showBottomSheetProcessing() {
        requireActivity().runOnUiThread(() -> {
            if (weakReference_bottomSheetProcessing.get() != null) {
                weakReference_bottomSheetProcessing.get().show();
            }
        });
    }

    /**
     * Printer callbacks may arrive off the main thread, so dismissal is posted to the UI thread.
     */
    private void hideBottomSheetProcessing() {
        requireActivity().runOnUiThread(() -> {
            if (weakReference_bottomSheetProcessing.get() != null) {
                weakReference_bottomSheetProcessing.get().dismiss();
            }
        });
    }

}
