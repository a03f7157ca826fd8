/*
 * Exercises LoginActivity's login and forgot-password forms under Robolectric against a host
 * process from HostStub. Field errors are read through the error views' visibility and text. The
 * OTP flow uses the real OTP the host issued, fetched from its /stub/otp path. Both flows end
 * where the SDK seals its payload with ChallengeClass, whose certificate check throws a
 * NullPointerException here. So the tests assert on that stop rather than on a host reply.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import in.raltevik.payment.sdk.utils.ChallengeClass;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private HostStub host;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        host = HostStub.start();
        Application app = RuntimeEnvironment.getApplication();
        PaymentManager.getInstance().init(app, status -> { });
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the error text only while the view is visible, otherwise null, so stale text in a
     * hidden view does not count as a shown error.
     */
    private String shown(TextView view) {
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void submitRefusesEmptyFieldsAndAValidLoginStopsAtTheChallengeCertificateCheck() throws Exception {
        // Username empty and password only spaces: both must be reported, so whitespace alone
        // counts as missing.
        activity.password.setText("   ");
        activity.submitBtn.performClick();
        assertEquals("Username Required", shown(activity.errorUsername));
        assertEquals("Password Required", shown(activity.errorPassword));

        activity.username.setText("merchant1");
        activity.password.setText("Secret#123");
        activity.submitBtn.performClick();
        // With both fields filled, the failure while sealing surfaces as the generic error on the
        // password field.
        HomeActivityTest.waitFor(() -> "Something went wrong".equals(shown(activity.errorPassword)));

        // newLogin seals the credentials with ChallengeClass.getLoginData before anything is sent; its
        // certificate check (getCertificateSHA1Fingerprint) has no key material here and throws, so
        // no login reaches the host and the screen reports the failure.
        NullPointerException stop = assertThrows(NullPointerException.class, () -> ChallengeClass.getLoginData("{}"));
        // The top frame pins the exception to the certificate check rather than elsewhere in
        // getLoginData.
        assertEquals("getCertificateSHA1Fingerprint", stop.getStackTrace()[0].getMethodName());
    }

    @Test
    public void forgotPasswordVerifiesTheHostsOtpThenRefusesAWeakPasswordAndStopsAtTheChallengeCheck() throws Exception {
        // Registers merchant1 with a terminal at the host, so the host has a user to issue an OTP
        // for.
        host.post("/stub/terminal", "{\"tid\":\"10000002\",\"mid\":\"200000000000002\",\"username\":\"merchant1\"}");
        // Emptied first, so the length check after verification proves a new grant was stored.
        TerminalParameters.getInstance().setChangePasswordToken("");
        activity.forgotPasswordLink.performClick();
        // With the username empty, forgot password only shows this error.
        assertEquals("Required for Forgot Password", shown(activity.errorUsername));

        activity.username.setText("merchant1");
        activity.forgotPasswordLink.performClick();
        HomeActivityTest.waitFor(() -> activity.verifyOtpFormDialog != null && activity.verifyOtpFormDialog.isShowing());

        String otp = new JSONObject(host.get("/stub/otp?user=merchant1")).getString("otp");
        // A wrong OTP built from the right one: adding 1 modulo 1000000 and padding to six digits
        // always differs from it, e.g. 999999 becomes 000000.
        activity.otpField.setText(String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000));
        activity.verifyOtpFormDialog.findViewById(R.id.submit_verify_otp).performClick();
        HomeActivityTest.waitFor(() -> "Invalid OTP".equals(shown(activity.errorOtp)));
        // After a wrong OTP the verify form stays up for another try.
        assertEquals(View.VISIBLE, activity.verifyOtpForm.getVisibility());

        activity.otpField.setText(otp);
        activity.verifyOtpFormDialog.findViewById(R.id.submit_verify_otp).performClick();
        HomeActivityTest.waitFor(() -> activity.newPasswordFormDialog != null && activity.newPasswordFormDialog.isShowing());
        assertFalse(activity.verifyOtpFormDialog.isShowing());
        // The host's grant for the password change, from the "token" header of otp/verify
        assertEquals(40, TerminalParameters.getInstance().getChangePasswordToken().length());

        View submit = activity.newPasswordFormDialog.findViewById(R.id.submit_change_password);
        // abcdef1! has no upper-case letter and is refused at once on the click, leaving the form
        // up.
        activity.newPasswordField.setText("abcdef1!");
        submit.performClick();
        assertEquals("Please enter valid password", shown(activity.errorPassword));
        assertEquals(View.VISIBLE, activity.changePasswordForm.getVisibility());

        // A strong password goes to changePassword, whose payload is sealed by ChallengeClass first:
        // the certificate check stops it there, before the host is asked.
        activity.newPasswordField.setText("Abcdef1!");
        // Sealing runs synchronously inside the click, so the click itself throws.
        NullPointerException stop = assertThrows(NullPointerException.class, submit::performClick);
        assertEquals("getCertificateSHA1Fingerprint", stop.getStackTrace()[0].getMethodName());
    }
}
