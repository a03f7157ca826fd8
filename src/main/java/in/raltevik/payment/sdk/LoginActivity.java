/*
 * Runs the SDK login screen. It checks the username and password, sends them to PaymentManager on
 * a background thread, and handles the outcome through one shared LoginListener. That listener is
 * built in onCreate and is also passed to the forgot-password, change-password and OTP-verify
 * calls. Its callbacks move the UI between the main form, a change-password dialog and an OTP
 * dialog. Those dialogs are built on demand and store their views in fields that later callbacks
 * read, so a dialog must be shown before its own success or failure callback arrives. A successful
 * login sets LOGIN_SUCCESS as the result and closes the activity.
 */
package in.raltevik.payment.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import in.raltevik.payment.sdk.custom_views.circular_button.CircularProgressButton;

import java.util.regex.Pattern;

public class LoginActivity extends CommonPaymentActivity {

    TextInputEditText username, password;
    TextView errorUsername, errorPassword;
    CircularProgressButton submitBtn;
    TextView forgotPasswordLink;

    LoginActivity activity;

    /**
     * One callback object shared by the login, forgot-password, change-password and OTP requests;
     * it is created in onCreate before any click can use it.
     */
    LoginListener mLoginListener;

    /**
     * Set each time showChangePasswordForm runs; onChangePasswordSuccess dismisses it, so that
     * form must have been shown first.
     */
    AlertDialog newPasswordFormDialog;

    EditText newPasswordField;
    LinearLayout progressChangePassword;
    LinearLayout changePasswordForm;

    /**
     * Set by showVerifyOtpForm; onFailure and requestChangePassword null-check it because an OTP
     * step may never have happened.
     */
    AlertDialog verifyOtpFormDialog;
    EditText otpField;
    LinearLayout progressBarVerifyOtp;
    LinearLayout verifyOtpForm;
    TextView errorOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raltevik_activity_login);
        activity = this;
        username = findViewById(R.id.inputUsername);
        password = findViewById(R.id.inputPassword);
        errorUsername = findViewById(R.id.error_username);
        errorPassword = findViewById(R.id.error_password);
        submitBtn = findViewById(R.id.btn_next);
        forgotPasswordLink = findViewById(R.id.forgotPasswordLink);

        // Registers this activity with the payment manager singleton before any request is sent
        // through it.
        PaymentManager.getInstance().setCurrentActivity(this);

        mLoginListener = new LoginListener() {
            @Override
            public void onSuccess() {
                // Reports LOGIN_SUCCESS to whoever started this activity for a result, then closes
                // it, from a newly started thread rather than the calling one.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RaltevikPaymentConstants.LOGIN_SUCCESS);
                        finish();
                    }
                });
                thread.start();
            }

            @Override
            public void onFailure(final String error) {
               // This may be called from the login worker thread, so all view updates are posted
               // to the UI thread. The message appears under the password field, the username
               // error is cleared, and any open OTP dialog is dismissed so the error can be seen.
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       submitBtn.revertAnimation();
                       hideKeyboard();
                       errorUsername.setVisibility(View.INVISIBLE);
                       errorUsername.setText("");
                       errorPassword.setVisibility(View.VISIBLE);
                       errorPassword.setText(error);
                       if (verifyOtpFormDialog != null && verifyOtpFormDialog.isShowing()) {
                           verifyOtpFormDialog.dismiss();
                       }
                   }
               });
            }

            @Override
            public void requestChangePassword(final boolean forgot, PasswordRule rule, String newAuthKey) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes any OTP dialog and clears the typed password before the form
                        // opens; forgot picks the dialog title, New Password versus Change
                        // Password.
                        if (verifyOtpFormDialog != null && verifyOtpFormDialog.isShowing()) {
                            verifyOtpFormDialog.dismiss();
                        }
                        password.setText(null);
                        submitBtn.revertAnimation();
                        showChangePasswordForm(forgot);
                    }
                });
            }

            @Override
            public void requestSdkChangePassword(String username, String newAuthKey, LoginListener loginListener) {

            }

            @Override
            public void onChangePasswordSuccess(String message) {
                // Relies on showChangePasswordForm having set newPasswordFormDialog; closing it
                // returns the user to the login form.
                newPasswordFormDialog.dismiss();
                password.setFocusable(true);
                Toast.makeText(LoginActivity.this, "Password Changed Successfully", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onChangePasswordFailure(String message) {
                // Swaps the spinner back for the form so the user can retry; these views come from
                // the latest showChangePasswordForm call.
                progressChangePassword.setVisibility(View.GONE);
                changePasswordForm.setVisibility(View.VISIBLE);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void requestVerifyOtp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the login button spinner before the OTP dialog opens.
                        submitBtn.revertAnimation();
                        showVerifyOtpForm();
                    }
                });
            }

            @Override
            public void onVerifyOtpFailure(String message) {
                // Clears and then re-shows the OTP error, and restores the form that was hidden
                // during verification; these views are the ones stored by showVerifyOtpForm.
                errorOtp.setVisibility(View.GONE);
                errorOtp.setText("");

                progressBarVerifyOtp.setVisibility(View.GONE);
                verifyOtpForm.setVisibility(View.VISIBLE);

                hideKeyboard();

                errorOtp.setVisibility(View.VISIBLE);
                errorOtp.setText(message);
            }
        };

        // Forgot password needs a non-blank username, and whitespace-only counts as blank;
        // otherwise the username error is shown and the server is not called. When a request is
        // sent the button spinner starts, and a later listener callback such as onFailure or
        // requestChangePassword reverts it.
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorUsername.setVisibility(View.INVISIBLE);
                errorUsername.setText(" ");
                errorPassword.setVisibility(View.INVISIBLE);
                errorPassword.setText(" ");
                String mUserName = username.getText().toString();
                if (mUserName != null && !mUserName.trim().isEmpty()) {
                    submitBtn.startAnimation();
                    PaymentManager.getInstance().forgotPassword(mUserName, mLoginListener);
                } else {
                    username.setFocusable(true);
                    hideKeyboard();
                    errorUsername.setVisibility(View.VISIBLE);
                    errorUsername.setText("Required for Forgot Password");
                }
            }
        });
    }

    /**
     * Validates both fields, then logs in off the UI thread. A field counts as missing when it is
     * blank after trim. For example, username "  " with password "x" shows only Username Required;
     * both errors can appear at once.
     */
    public void onClickLoginSubmitBtn(View view) {
        errorPassword.setVisibility(View.GONE);
        errorUsername.setVisibility(View.GONE);
        errorUsername.setText("");
        errorPassword.setText("");
        String mUserName = username.getText().toString();
        String pass = password.getText().toString();
        boolean usernameValid = false;
        boolean passwordValid = false;
        if (mUserName != null && !mUserName.trim().isEmpty()) {
            usernameValid = true;
        }
        if (pass != null && !pass.trim().isEmpty()) {
            passwordValid = true;
        }
        if (usernameValid && passwordValid) {
            submitBtn.startAnimation();
            // newLogin runs on a worker thread; its onSuccess and onFailed are forwarded to
            // mLoginListener, whose callbacks do their own thread switching.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PaymentManager.getInstance().newLogin(mUserName, pass, new CommonPaymentManager.NewLoginListener() {
                            @Override
                            public void onSuccess() {
                                mLoginListener.onSuccess();
                            }

                            @Override
                            public void onFailed(String message) {
                                mLoginListener.onFailure(message);
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown by newLogin itself is reported as a generic failure,
                        // so the button spinner is still reverted.
                        e.printStackTrace();
                        mLoginListener.onFailure("Something went wrong");
                    }
                }
            });
            thread.start();
        } else {
            hideKeyboard();
            if (!usernameValid) {
                errorUsername.setVisibility(View.VISIBLE);
                errorUsername.setText("Username Required");
            }
            if (!passwordValid) {
                errorPassword.setVisibility(View.VISIBLE);
                errorPassword.setText("Password Required");
            }
        }
    }

    /**
     * Builds a fresh dialog that cannot be cancelled, using a new layout on every call, and
     * rebinds the progress and form fields, so later callbacks act on the newest dialog. Only
     * Cancel or onChangePasswordSuccess closes it; a failure leaves it open for another try.
     */
    public void showChangePasswordForm(boolean isForgotPassword) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.raltevik_layout_change_password_form, null);

        progressChangePassword = view.findViewById(R.id.progressBarChangePassword);
        changePasswordForm = view.findViewById(R.id.changePasswordForm);

        newPasswordField = view.findViewById(R.id.inputNewPassword);

        Button btnCancelChangePassword = view.findViewById(R.id.cancel_change_password);
        Button btnSubmitChangePassword = view.findViewById(R.id.submit_change_password);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(view);
        newPasswordFormDialog = dialogBuilder.create();
        String titleMessage = isForgotPassword ? "New Password" : "Change Password";

        newPasswordFormDialog.setTitle(titleMessage);
        newPasswordFormDialog.setCancelable(false);

        newPasswordFormDialog.show();

        btnCancelChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordFormDialog.dismiss();
            }
        });

        btnSubmitChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPasswordVal = newPasswordField.getText().toString();
                // A rejected password is reported on the login screen's password error label
                // behind the dialog, not inside it, and no request is sent.
                if (newPasswordVal.isEmpty() || !isValidPassword((newPasswordVal))) {
                    hideKeyboard();
                    errorUsername.setVisibility(View.INVISIBLE);
                    errorUsername.setText("");
                    errorPassword.setVisibility(View.VISIBLE);
                    errorPassword.setText("Please enter valid password");
                } else {
                    // The spinner replaces the form until onChangePasswordSuccess or
                    // onChangePasswordFailure arrives through mLoginListener.
                    progressChangePassword.setVisibility(View.VISIBLE);
                    changePasswordForm.setVisibility(View.GONE);
                    PaymentManager.getInstance().changePassword(newPasswordVal, mLoginListener);
                }
            }
        });
    }

    /**
     * Follows the change-password dialog pattern: new views and fields on every call, no cancel by
     * back or outside touch, and closed by Cancel, onFailure or requestChangePassword.
     */
    public void showVerifyOtpForm() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.raltevik_layout_verify_otp_form, null);

        progressBarVerifyOtp = view.findViewById(R.id.progressBarVerifyOtp);
        verifyOtpForm = view.findViewById(R.id.verifyOtpForm);
        otpField = view.findViewById(R.id.inputOtp);
        errorOtp = view.findViewById(R.id.error_otp);

        Button btnCancelVerifyOtp = view.findViewById(R.id.cancel_verify_otp);
        Button btnSubmitVerifyOtp = view.findViewById(R.id.submit_verify_otp);

        AlertDialog.Builder verifyOtpFormDialogBuilder = new AlertDialog.Builder(this);

        verifyOtpFormDialogBuilder.setView(view);
        verifyOtpFormDialog = verifyOtpFormDialogBuilder.create();

        verifyOtpFormDialog.setTitle("Verify OTP");
        verifyOtpFormDialog.setCancelable(false);
        verifyOtpFormDialog.show();

        btnCancelVerifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOtpFormDialog.dismiss();
            }
        });

        btnSubmitVerifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OTP is verified against the username still typed on the main form; a blank
                // username or an empty OTP shows the same OTP error and sends nothing.
                String mUserName = username.getText().toString();
                boolean usernameValid = false;
                if (mUserName != null && !mUserName.trim().isEmpty()) {
                    usernameValid = true;
                }
                String OTPVal = otpField.getText().toString();
                if (OTPVal == null || OTPVal.isEmpty() || !usernameValid) {
                    errorOtp.setVisibility(View.GONE);
                    errorOtp.setText("");
                    hideKeyboard();
                    errorOtp.setVisibility(View.VISIBLE);
                    errorOtp.setText("Please enter 6 Digit OTP");
                } else {
                    // The form stays hidden until onVerifyOtpFailure restores it or another
                    // callback closes the dialog.
                    progressBarVerifyOtp.setVisibility(View.VISIBLE);
                    verifyOtpForm.setVisibility(View.GONE);
                    PaymentManager.getInstance().verifyTerminalOtp(mUserName, OTPVal, mLoginListener);
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the decor view's window token so the keyboard hides whichever field has focus;
            // this is skipped if the service is unavailable.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The back key is consumed without calling super, so the user cannot leave this screen by
     * pressing back.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Needs 8 to 24 characters, with at least one uppercase letter, one lowercase letter, one
     * digit and one of !@#$*. For example, Abcdef1! passes, abcdef1! fails for lacking an
     * uppercase letter, and Abcdef1% fails because % is not in that set. Null or empty input
     * returns false.
     */
    public static boolean isValidPassword(String password) {
        String regex = "^(?=.*[A-Z])(?=.*[!@#$*])(?=.*[0-9])(?=.*[a-z]).{8,24}$";
        Pattern pattern = Pattern.compile(regex);
        if (TextUtils.isEmpty(password))
            return false;
        return pattern.matcher(password).matches();
    }

    public void gotoSelfOnboarding(View view) {
        try {
            // The launcher is looked up by name at run time, so this module needs no compile-time
            // reference to it; if the class is absent the exception is printed and nothing opens.
            Intent intent = new Intent(this, Class.forName("in.raltevik.retailmodule.RetailLauncherActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
