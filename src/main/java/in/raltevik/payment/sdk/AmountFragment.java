/*
 * Collects the transaction amount for a flow run by a CommonPaymentActivity host. A text watcher
 * limits the field to two decimal places and a whole part of at most 9999999. The next button
 * converts the text to hundredths and hands it to the host. It then starts either the host's UPI
 * scan-to-pay dialog or card detection, depending on PaymentManager's transaction type. For void
 * and balance enquiry the amount step is skipped and card detection starts as soon as the view is
 * built. Back press and the close icon both route to the host's confirmTransactionDialog.
 */
package in.raltevik.payment.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class AmountFragment extends Fragment {

    LinearLayout amount_group ;
    Button btn_next ;
    EditText edit_text_amount ;
    TextView text_view_wait;
    ImageView toolbar_icon;
    TextView heading_title;
    TextView title;
    ImageView imgview_close;
    CommonPaymentActivity commonPaymentActivity;
    Double amount = 0.00;
    /**
     * Read once when the fragment object is constructed, so it holds the PaymentManager
     * transaction type of that moment.
     */
    String  mTransactionType = Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a CommonPaymentActivity; the cast throws otherwise, and requireActivity
        // throws if the fragment is not yet attached.
        commonPaymentActivity = (CommonPaymentActivity) requireActivity();
        // Created enabled and registered with the fragment as lifecycle owner, so it intercepts
        // back only while the fragment is started and is removed when the fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
               commonPaymentActivity.confirmTransactionDialog();
            }
        };

        // Register the callback
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amount, container, false) ;

        // ADJUST_PAN pans the window so the focused amount field stays visible above the keyboard
        // instead of the layout being resized.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        toolbar_icon = view.findViewById(R.id.toolbar_icon);
        imgview_close = view.findViewById(R.id.imgview_close);
        heading_title = view.findViewById(R.id.heading_title);
        title = view.findViewById(R.id.title);
        amount_group = view.findViewById(R.id.amount_group) ;
        heading_title.setText(mTransactionType);
        edit_text_amount = view.findViewById(R.id.edit_text_amount);
        text_view_wait = view.findViewById(R.id.text_view_wait);
        edit_text_amount.requestFocus();

        // Without a stored bitmap, the icon from the layout is kept.
        if(RaltevikPaymentConstants.getInstance().getBitmap()!=null){
            Bitmap bitmap = RaltevikPaymentConstants.getInstance().getBitmap();
            toolbar_icon.setImageBitmap(bitmap);
        }

        imgview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonPaymentActivity.confirmTransactionDialog();
            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request; together with requestFocus above, it lets the keyboard
        // come up for the amount field on entry.
        imm.showSoftInput(edit_text_amount, InputMethodManager.SHOW_IMPLICIT);
        amountEditTextWatch(edit_text_amount);
        btn_next = view.findViewById(R.id.btn_next);
        
       
        
        btn_next.setOnClickListener(view1 -> {
                if(!edit_text_amount.getText().toString().equalsIgnoreCase("")){
                    // The entered value is scaled to hundredths, e.g. "12.50" becomes 1250.0. The
                    // watcher caps input at 9999999, so the largest value here is 999999900.0.
                    // Text it could not parse, such as "1..", is refused.
                    try {
                        amount = Double.parseDouble(edit_text_amount.getText().toString())*100;
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Please Enter Valid Amount", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Zero, such as the text 0 or 0.00, fails this check and only shows a toast,
                    // leaving the field visible for another try.
                    if(amount > 0) {

                        amount_group.setVisibility(View.INVISIBLE);
                        title.setVisibility(View.INVISIBLE);
                        text_view_wait.setVisibility(View.VISIBLE);
                        commonPaymentActivity.setTransactionamount(amount);
                        if (PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.UPI) {
                            commonPaymentActivity.showUpiScanToPayDialog();
                        } else {
                            commonPaymentActivity.startCardDetection(false);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Amount Should Be Greater Than Zero", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Please Enter Valid Amount", Toast.LENGTH_LONG).show();
                }
        });

        // transaction types 3 and 8 need no amount, so card detection starts right away
        if(PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.VOID || PaymentManager.getInstance().getTransactionType() == RaltevikPaymentConstants.BALANCE_ENQUIRY){
            // Runs during onCreateView, so for these types card detection starts with an amount of
            // 0 before the user can press next.
            amount = 0.00;
            commonPaymentActivity.setTransactionamount(amount);
            commonPaymentActivity.startCardDetection(false);
        }

        // Uses the transaction type current at view creation, rather than the value captured in
        // mTransactionType at construction.
        heading_title.setText(Utils.getTransactionTypeForHeading(PaymentManager.getInstance().getTransactionType()));

        return view ;
    }


    private void amountEditTextWatch(EditText amountField){
        try {
            amountField.addTextChangedListener(new TextWatcher()
            {
                // Each setText below fires this method again with the corrected text, which then
                // passes the checks, so the correction ends after one more call. For example,
                // 12.345 has four characters from the dot on, so its last character is dropped to
                // give 12.34.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if(s.toString().length() > 0){
                            if (s.toString().length() > 3 && s.toString().contains(".")) {
                                if (s.toString().length() - s.toString().indexOf(".") > 3) {
                                    amountField.setText(s.toString().substring(0, s.length() - 1));
                                    amountField.setSelection(amountField.getText().length());
                                } else if(Double.parseDouble(s.toString()) > 9999999) {
                                    amountField.setText("9999999");
                                    amountField.setSelection(amountField.getText().length());
                                }
                            } else if(s.toString().contains(".") && s.toString().length() == 1) {
                                amountField.setText("");
                            } else {
                                // Covers text without a dot and dotted text of three characters or
                                // fewer. For example, 12345678 is cut to its first seven
                                // characters, 1234567. Text that cannot be parsed, such as 1..,
                                // throws here and is only logged, leaving the field unchanged.
                                if (Double.parseDouble(s.toString()) > 9999999) {
                                    amountField.setText(s.toString().substring(0, 7));
                                    amountField.setSelection(amountField.getText().length());
                                }
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void afterTextChanged(Editable s) {
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
