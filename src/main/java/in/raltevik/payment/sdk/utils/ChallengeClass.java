/*
 * Produces challenge codes and encrypted login data, gated by a check of the app's own signing
 * certificate. init stores a Context in a static field that getCertificateSHA1Fingerprint reads,
 * so init must run before any method that checks the certificate. getLoginData encrypts the login
 * with the key returned by getLoginChallengeCode. The prod and UAT getters either decrypt a stored
 * value or fall back to challenge_string_one. Cipher, certificate and digest algorithm names are
 * all built through h2a, which turns hex text into characters.
 */
package in.raltevik.payment.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ChallengeClass {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static ChallengeClass challengeClass;
    /**
     * Static, so it is shared by every caller and holds whichever context init was given last.
     */
    static Context mContext;
    /**
     * Fallback text returned by the prod and UAT getters when the certificate check fails, turned
     * into a String with the platform default charset.
     */
    public static byte[] challenge_string_one = new byte[]{0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x3d, 0x3d,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30};

    public static byte[] challenge_string_two = new byte[]{0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};

    /**
     * init is an instance method, so callers take this instance and then call init on it.
     */
    public static ChallengeClass getInstance() {
        if (challengeClass == null)
            challengeClass = new ChallengeClass();
        return challengeClass;
    }

    /**
     * The key bytes come from the string's default-charset encoding and must have a length the
     * cipher accepts, or init throws. Any exception is printed and null is returned; on success
     * the ciphertext is Base64 with NO_WRAP, so it has no line breaks.
     */
    public static String encrypt(String data, String key) {
        System.out.println("EncryptionInitiated...");
        byte[] encrypted = null;
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(), h2a(""));
            Cipher cipher = javax.crypto.Cipher.getInstance(h2a(""));
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeyspec);
            encrypted = cipher.doFinal(data.getBytes());
            System.out.println("EncryptionCompleted...");
            return android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            System.out.println("EncryptionError : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The input is Base64 text as bytes and is decoded before decryption. Exceptions are printed,
     * not rethrown, and the completion message prints either way.
     */
    public static String decrypt(byte[] encrypted) {
        System.out.println("DecryptionInitiated...");
        byte[] original = null;
        try {
            byte[] key = new byte[]{};
            SecretKeySpec skeyspec = new SecretKeySpec(key, h2a(""));
            Cipher cipher = Cipher.getInstance(h2a(""));
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
            original = cipher.doFinal(android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            System.out.println("DecryptionError : " + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("DecryptionCompleted...");
        return new String(original);
    }

    /**
     * Compares two 32-byte values and returns true only if they match; the signing certificate is
     * also loaded and digested along the way, which needs mContext from init.
     */
    public static boolean getCertificateSHA1Fingerprint() {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first signature is examined, even if the package has several.
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance(h2a(""));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {
            MessageDigest md = MessageDigest.getInstance(h2a(""));
            byte[] publicKey = md.digest(c.getEncoded());
            byte2HexFormatted(publicKey);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        byte[] actual_key = new byte[]{};
        byte[] get_key = new byte[]{};

        // The method reports a match only when all 32 bytes agree
        int i = 0;
        // The loop stops at the first mismatch; if the bytes differ at index 5, it ends with i = 5
        // and the method returns false.
        for (; i < 32 && actual_key[i] == get_key[i]; i++) {
        }
        return i == 32;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab", which is
     * trimmed to its last two digits, "ab". A value of 5 gives "5", which is padded to "05".
     * Colons go between pairs only, so {0x05, 0xAB} becomes "05:AB", and an empty array gives "".
     */
    public static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * Reads two hex digits per character, so "41" becomes the character with code 65. Empty input
     * gives an empty string; an odd-length input makes substring throw on its final pair.
     */
    public static String h2a(String txtInHex) {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < txtInHex.length(); i += 2) {
            String str = txtInHex.substring(i, i + 2);
            builder.append((char) Integer.parseInt(str, 16));
        }
        return builder.toString();
    }

    /**
     * Does no certificate check itself; its result is the key getLoginData passes to encrypt.
     */
    public static String getLoginChallengeCode() {
        System.out.println("getLoginChallengeCodeInitiated...");
        Log.d("ChallengeClass", "prod debug key challenge");
        return decrypt(new byte[]{});
    }

    /**
     * Decrypts the stored code only when the certificate check passes; otherwise it returns
     * challenge_string_one as text.
     */
    public static String getProdChallengeCode() {
        if (getCertificateSHA1Fingerprint()) {
            return decrypt(new byte[]{});
        } else {
            return new String(challenge_string_one);
        }
    }

    /**
     * Same branching as getProdChallengeCode.
     */
    public static String getUatChallengeCode() {
        if (getCertificateSHA1Fingerprint()) {
            return decrypt(new byte[]{});
        } else {
            return new String(challenge_string_one);
        }
    }

    /**
     * When the certificate check passes, the result is whatever encrypt returns, which is null if
     * encryption failed.
     */
    public static String getLoginData(String login) {
        System.out.println("LoginChallengeInitiated...");
        if (getCertificateSHA1Fingerprint()) {
            return encrypt(login, getLoginChallengeCode());
        } else {
            return h2a("");
        }
    }

    /**
     * Writes the static field, so the context applies to all static methods here.
     */
    public void init(Context context) {
        this.mContext = context;
    }

}
