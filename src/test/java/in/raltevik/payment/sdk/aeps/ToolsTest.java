/*
 * Exercises the AePS helpers in Tools. The tests cover flattening a fingerprint device's PID XML
 * into one map, Aadhaar number validation, and an RSA key pair whose private half is kept in
 * TerminalParameters. They also cover the fixed-width amount and date fields. Robolectric supplies
 * android.util.Base64 and the application that TerminalParameters is initialised with.
 */
package in.raltevik.payment.sdk.aeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import in.raltevik.payment.sdk.TerminalParameters;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * The asserts expect a few kinds of entry in one map. Attributes of Resp, DeviceInfo and Skey
     * are keyed by attribute name. The Param under additional_info is keyed by its name attribute.
     * The text of Skey and Data is keyed by element name.
     */
    private static final String PID = "<?xml version=\"1.0\"?>"
            + "<PidData>"
            + "<Resp errCode=\"720\" errInfo=\"Capture timed out\" fCount=\"1\" fType=\"2\" nmPoints=\"0\" qScore=\"0\" />"
            + "<DeviceInfo dpId=\"VENDOR.DP\" rdsId=\"VENDOR.RDS\" rdsVer=\"1.0.4\" mi=\"M1\" mc=\"CERT\" dc=\"DC-1\">"
            + "<additional_info><Param name=\"srno\" value=\"12345\" /></additional_info>"
            + "</DeviceInfo>"
            + "<Skey ci=\"20250101\">U0tFWQ==</Skey>"
            + "<Hmac>SE1BQw==</Hmac>"
            + "<Data type=\"X\">REFUQQ==</Data>"
            + "</PidData>";

    @Test
    public void pidXmlGivesResponseDeviceAndBlockValues() throws Exception {
        HashMap<String, String> map = Tools.convertPidDataToXml(PID);

        assertEquals("720", map.get("errCode"));
        assertEquals("Capture timed out", map.get("errInfo"));
        assertEquals("VENDOR.RDS", map.get("rdsId"));
        assertEquals("12345", map.get("srno"));
        assertEquals("20250101", map.get("ci"));
        assertEquals("U0tFWQ==", map.get("Skey"));
        assertEquals("REFUQQ==", map.get("Data"));
    }

    @Test(expected = XmlPullParserException.class)
    public void brokenPidXmlIsRefused() throws Exception {
        // Resp is opened and never closed, so the document is malformed and the parser's exception
        // is expected to reach the caller rather than a partial map.
        Tools.convertPidDataToXml("<PidData><Resp errCode=\"0\" errInfo=\"Success\"></PidData>");
    }

    @Test
    public void aadhaarNeedsTwelveDigitsAndItsVerhoeffCheckDigit() {
        // The number 234123412346 passes both the length and check-digit tests. Changing only its
        // last digit to 5 breaks the Verhoeff check. Eleven digits, or a letter in place of a
        // digit, is refused as well.
        assertTrue(Tools.validateAadharNumber("234123412346"));
        assertFalse(Tools.validateAadharNumber("234123412345"));
        assertFalse(Tools.validateAadharNumber("23412341234"));
        assertFalse(Tools.validateAadharNumber("2341234123a6"));
    }

    @Test
    public void secretEncryptedWithTheSentPublicKeyIsReadBackWithTheKeptPrivateKey() throws Exception {
        TerminalParameters.getInstance().init(RuntimeEnvironment.getApplication());

        // The returned string is Base64 of the public key's X.509 encoding, as the decoding below
        // shows. The private half is read back from TerminalParameters for decryptRSA.
        String publicKey = Tools.getRsaKeys();

        // What the host does with the public key it receives.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps the Base64 on one line, as the host would send it.
        String encrypted = Base64.encodeToString(
                cipher.doFinal("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        assertEquals("0123456789abcdef0123456789abcdef",
                Tools.decryptRSA(encrypted, TerminalParameters.getInstance().getRSAPrivateKey()));

        // A new pair replaces the kept private key, so the old payload no longer decrypts.
        Tools.getRsaKeys();
        // A key that does not match gives an empty string from decryptRSA instead of an exception.
        assertEquals("", Tools.decryptRSA(encrypted, TerminalParameters.getInstance().getRSAPrivateKey()));
    }

    @Test
    public void amountAndDateFieldsHaveTheirIsoFormats() {
        // For example, 150.75 becomes 15075 in minor units, left-padded with zeros to twelve
        // digits. Zero gives twelve zeros.
        assertEquals("000000015075", Tools.amountFormatConvert(150.75));
        assertEquals("000000000000", Tools.amountFormatConvert(0.0));
        // The values follow the clock, so only their lengths are checked: ten digits for date and
        // time, six for the time, four for the date.
        assertTrue(Tools.getCurrentDateAndTime().matches("\\d{10}"));
        assertTrue(Tools.getCurrentTime().matches("\\d{6}"));
        assertTrue(Tools.getCurrentDate().matches("\\d{4}"));
    }
}
