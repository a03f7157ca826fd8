/*
 * Checks a password against a minimum length and minimum counts of upper-case, lower-case, digit
 * and symbol characters. A null password, or one shorter than length, fails at once.
 */
package `in`.raltevik.payment.sdk.app

object PasswordPatternValidator {
    fun isPasswordRulesApplied(password : String?,
                               length: Int,
                               lowerCase: Int,
                               upperCase: Int,
                               number: Int,
                               symbol: Int): Boolean {
        // Membership is a plain character test, so every character of this string counts as a
        // symbol, brackets included.
        val speChars = "[@$!%*?&#/~`,^()+=-_}{|:;><.]"
        var capsCharCount = 0 // initialize caps count
        var smallCount = 0 // initialize small char count
        var digitCount = 0 // initialize digit count
        var specialCount = 0 // initialize special count

        password?.let { crntPass->

            if (crntPass.length < length) {
                return false
            }

            // Each character counts only in the first category it matches; characters in none,
            // such as spaces, count toward length but no category.
            for (i in 0 until crntPass.length) {
                if (Character.isUpperCase(crntPass[i])) {
                    capsCharCount++
                } else if (Character.isLowerCase(crntPass[i])) {
                    smallCount++
                } else if (Character.isDigit(crntPass[i])) {
                    digitCount++
                } else if (speChars.contains(crntPass[i])) {
                    specialCount++
                }
            }

            // All four minimums must hold: with minimums of 1 each and length 4, "Ab1!" passes,
            // while "Ab12" fails for lack of a symbol.
            return  capsCharCount >= upperCase &&
                    smallCount >= lowerCase &&
                    digitCount >= number &&
                    specialCount >= symbol


        }

        return false
    }
}
