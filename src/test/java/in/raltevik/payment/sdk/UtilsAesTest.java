/*
 * Checks Utils.getAESEncryptedData against an independent AES/CBC decryption. With a secret stored
 * in TerminalParameters, the field must decrypt back to the Aadhaar number and must differ from
 * one call to the next. With an empty secret, the result must be null.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsAesTest {

    /**
     * The key is 32 ASCII characters, so its UTF-8 bytes give hostDecrypt a 256-bit AES key.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";

    @Before
    public void setUp() {
        // Each test sets or clears the secret on the TerminalParameters singleton, so it is
        // initialised with the Robolectric application first.
        TerminalParameters.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * This expects Base64 of a 16-byte IV followed by the ciphertext. The first 16 bytes become
     * the IV, and the rest is decrypted and read as UTF-8.
     */
    private static String hostDecrypt(String encrypted, String secret) throws Exception {
        byte[] all = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
    }

    @Test
    public void aadhaarIsEncryptedWithTheStoredSecretKey() throws Exception {
        TerminalParameters.getInstance().setSecretKey(SECRET);

        String first = Utils.getAESEncryptedData("234123412346");
        String second = Utils.getAESEncryptedData("234123412346");

        assertEquals("234123412346", hostDecrypt(first, SECRET));
        // A fresh IV each time: the same number never gives the same field twice.
        assertNotEquals(first, second);
    }

    @Test
    public void noStoredSecretKeyGivesNoField() {
        TerminalParameters.getInstance().setSecretKey("");

        assertNull(Utils.getAESEncryptedData("234123412346"));
    }
}
