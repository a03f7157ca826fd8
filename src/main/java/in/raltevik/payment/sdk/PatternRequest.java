/*
 * Holds a username and an auth key; only the auth key has accessors.
 */
package in.raltevik.payment.sdk;

public class PatternRequest {

    String username;
    String authKey;

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

}
