package in.raltevik.payment.sdk;

/**
 * Callbacks for the login flow. One instance is carried through login, forgot password, password
 * change and OTP verification, and each outcome arrives through one of these methods.
 */
public interface LoginListener {

    /**
     *
     * This function is called if the Login is Successful.
     *
     *
     */
    void onSuccess();

    /**
     *
     * This function is called if the Login is Failed/rejected.
     *
     *
     */
    void onFailure(String msg);

    /**
     *
     * This function is called when the user has to set a new password.
     *
     *
     */
    void requestChangePassword(boolean forgot, PasswordRule rule, String authKey);

    void requestSdkChangePassword(String url, String username, LoginListener loginListener);

    /**
     *
     * This function is called if the Password is updated on Server.
     *
     *
     */
    void onChangePasswordSuccess(String msg);

    /**
     *
     * This function is called if the Password change Failed on Server.
     *
     *
     */
    void onChangePasswordFailure(String msg);

    /**
     *
     * This function is called when an OTP has to be verified.
     *
     *
     */
    void requestVerifyOtp();

    /**
     *
     * This function is called if the OTP submitted is not verified by Server.
     *
     *
     */
    void onVerifyOtpFailure(String msg);

}
