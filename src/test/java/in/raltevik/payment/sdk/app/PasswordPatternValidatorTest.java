/*
 * Checks PasswordPatternValidator.isPasswordRulesApplied, whose minimum counts go in the order
 * length, lower case, upper case, digits, special characters. It also checks that passwords from
 * PermissionUtils.generateRandomPassword pass the validator under the same counts they were
 * generated with.
 */
package in.raltevik.payment.sdk.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // the generator lives beside the app's Android helpers
public class PasswordPatternValidatorTest {
    private static boolean valid(String password) {
        // at least 8 long, 1 lower, 2 upper, 1 digit, 1 special
        return PasswordPatternValidator.INSTANCE.isPasswordRulesApplied(password, 8, 1, 2, 1, 1);
    }

    @Test
    public void acceptsAPasswordThatMeetsEveryCount() {
        // "AbCdef1@" has 8 characters, A and C upper case, b, d, e and f lower case, the digit 1
        // and the special @. This meets the length and capital counts exactly at their minimum.
        assertTrue(valid("AbCdef1@"));
    }

    @Test
    public void aGeneratedPasswordMeetsItsOwnRule() {
        in.raltevik.payment.sdk.PasswordRule rule = new in.raltevik.payment.sdk.PasswordRule();
        rule.minLength = 4;
        rule.minCapitalLetters = rule.minLowerLetters = rule.minNumbers = rule.minSpecialCharacters = 1;
        // The password is random, so the rule is tried 200 times. A failing password is printed as
        // the assertion message.
        for (int i = 0; i < 200; i++) {
            String password = PermissionUtils.INSTANCE.generateRandomPassword(rule);
            assertTrue(password, PasswordPatternValidator.INSTANCE.isPasswordRulesApplied(password, 4, 1, 1, 1, 1));
        }
    }

    @Test
    public void refusesAPasswordShortOfAnyCount() {
        assertFalse(valid(null));
        assertFalse(valid("AbC1@"));       // too short
        assertFalse(valid("Abcdefg1@"));   // one capital
        assertFalse(valid("ABCDEFG1@"));   // no lower case
        assertFalse(valid("AbCdefgh@"));   // no digit
        assertFalse(valid("AbCdefgh1"));   // no special character
    }
}
