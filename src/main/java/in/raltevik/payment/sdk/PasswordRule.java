package in.raltevik.payment.sdk;

/**
 * The "pwdRule" of PatternResponse: the least count of each kind of character a new password needs.
 * PermissionUtils.generateRandomPassword also uses an instance as its running counts.
 */
public class PasswordRule {
    public int minLength;
    public int minCapitalLetters;
    public int minLowerLetters;
    public int minNumbers;
    public int minSpecialCharacters;
}
