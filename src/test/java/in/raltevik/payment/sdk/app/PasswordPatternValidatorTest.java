package in.raltevik.payment.sdk.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordPatternValidatorTest {
    private static boolean valid(String password) {
        // at least 8 long, 1 lower, 2 upper, 1 digit, 1 special
        return PasswordPatternValidator.INSTANCE.isPasswordRulesApplied(password, 8, 1, 2, 1, 1);
    }

    @Test
    public void acceptsAPasswordThatMeetsEveryCount() {
        assertTrue(valid("AbCdef1@"));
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
