/*
 * Callback receiving a password-reset flag together with a PatternResponse.
 */
package in.raltevik.payment.sdk;

public interface PasswordPatternHandler {

    void getPasswordStatus(boolean isPwdResetted, PatternResponse patternResponse);
}
