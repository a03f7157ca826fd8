/*
 * Gson fills this data object from JSON, and PasswordPatternHandler receives it alongside a reset
 * flag. It holds a user name, a PasswordRule, a reset key and a reset flag. Each field binds to
 * the JSON key in its SerializedName annotation, so renaming a Java field keeps the mapping.
 * isPwdResetted is a boxed Boolean, so it stays null when its key is missing.
 */
package in.raltevik.payment.sdk;

import com.google.gson.annotations.SerializedName;

public class PatternResponse {

    @SerializedName("pswdResettedKey")
    String pswdResettedKey;
    @SerializedName("pwdRule")
    PasswordRule pwdRule;
    @SerializedName("isPwdResetted")
    Boolean isPwdResetted;
    @SerializedName("userName")
    String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public PasswordRule getPwdRule() {
        return pwdRule;
    }

    public void setPwdRule(PasswordRule pwdRule) {
        this.pwdRule = pwdRule;
    }

    public String getPswdResettedKey() {
        return pswdResettedKey;
    }

    public void setPswdResettedKey(String pswdResettedKey) {
        this.pswdResettedKey = pswdResettedKey;
    }

    public Boolean getPwdResetted() {
        return isPwdResetted;
    }

    public void setPwdResetted(Boolean pwdResetted) {
        isPwdResetted = pwdResetted;
    }
}
