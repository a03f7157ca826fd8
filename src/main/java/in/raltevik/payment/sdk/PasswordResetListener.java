/*
 * Reset callbacks: receive a PasswordRule plus a callback to supply the new password, then success
 * or a failure message.
 */
package in.raltevik.payment.sdk;

public interface PasswordResetListener {

    void onPasswordReset(PasswordRule passwordRule, PasswordCallback passwordCallback);

    void onPasswordResetSuccess();

    void onPasswordResetFailed(String msg);

    interface PasswordCallback {

        void updatePassword(String password);
    }
}
