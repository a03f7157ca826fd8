package in.raltevik.payment.sdk.aeps;

import android.content.Intent;
import android.util.Base64;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import in.raltevik.payment.sdk.TerminalParameters;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * AEPS helpers: fingerprint scanner intents and their PID answer, the RSA pair of the AEPS key
 * exchange, the ISO field formats and the Aadhaar number check.
 */
public class Tools {

    // The UIDAI RD service capture action; the scanner app answers with the PID XML in "PID_DATA".
    public static final String RD_SERVICE_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";

    // One finger, FMR template, PID 2.0, 10 s timeout, production environment.
    public static final String PID_OPTIONS = "<?xml version=\"1.0\"?>"
            + "<PidOptions ver=\"1.0\">"
            + "<Opts fCount=\"1\" fType=\"2\" iCount=\"0\" pCount=\"0\" format=\"0\" pidVer=\"2.0\""
            + " timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\" />"
            + "<CustOpts></CustOpts>"
            + "</PidOptions>";

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static Intent pidRequest(String rdServicePackage) {
        Intent intent = new Intent(RD_SERVICE_CAPTURE);
        if (rdServicePackage != null) {
            intent.setPackage(rdServicePackage);
        }
        intent.putExtra("PID_OPTIONS", PID_OPTIONS);
        return intent;
    }

    // Any installed RD service may answer the scanners below that name no package.
    public static Intent wposPidRequest() {
        return pidRequest(null);
    }

    public static Intent a75PidRequest() {
        return pidRequest(null);
    }

    public static Intent aratekA600PidRequest() {
        return pidRequest(null);
    }

    public static Intent mantraPidRequest() {
        return pidRequest("com.mantra.rdservice");
    }

    public static Intent morphoPidRequest() {
        return pidRequest("com.scl.rdservice");
    }

    /**
     * Reads the PID XML of a capture into one map: every attribute by its name (Resp gives
     * errCode, errInfo, fCount, qScore...; DeviceInfo gives dpId, rdsId, mi...), each Param as its
     * name and value, and the text of Skey, Hmac and Data under those tag names.
     */
    public static HashMap<String, String> convertPidDataToXml(String pid) throws XmlPullParserException {
        HashMap<String, String> map = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(pid));
        try {
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("Param")) {
                        map.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                    } else {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                } else if (event == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    map.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (IOException e) {
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
        return map;
    }

    /**
     * Makes a new 2048-bit RSA pair, keeps both halves in TerminalParameters and returns the public
     * key for the host: Base64 (no line breaks) of its X.509 encoding. The private key is kept as
     * Base64 of its PKCS#8 encoding, the form decryptRSA reads.
     */
    public static String getRsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            String privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
            TerminalParameters.getInstance().setRSAPrivateKey(privateKey);
            TerminalParameters.getInstance().setRSAPublicKey(publicKey);
            return publicKey;
        } catch (GeneralSecurityException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * Decrypts what the host encrypted with the public key of getRsaKeys (RSA/ECB/PKCS1Padding,
     * Base64). Returns "" when it cannot be decrypted with this private key.
     */
    public static String decryptRSA(String data, String privateKey) {
        try {
            byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * DE04: the amount in rupees as 12 digits of paise, e.g. 150.75 gives "000000015075".
     */
    public static String amountFormatConvert(double amount) {
        return String.format(Locale.US, "%012d", Math.round(amount * 100));
    }

    /**
     * DE07, transmission date and time in GMT: MMddHHmmss.
     */
    public static String getCurrentDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * DE12, local time: HHmmss.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /**
     * DE13, local date: MMdd.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("MMdd", Locale.US).format(new Date());
    }

    /**
     * Stops long-press selection and the cut/copy/paste menus on the field.
     */
    public static void disableCopyPasteOperations(EditText editText) {
        ActionMode.Callback noMenu = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setCustomSelectionActionModeCallback(noMenu);
        editText.setCustomInsertionActionModeCallback(noMenu);
    }

    // Verhoeff tables: multiplication in the dihedral group D5 and the position permutation.
    private static final int[][] VERHOEFF_D = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
            {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
            {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static final int[][] VERHOEFF_P = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
            {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
            {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /**
     * An Aadhaar number is 12 digits, not starting with 0 or 1, whose last digit is the Verhoeff
     * check digit of the other eleven.
     */
    public static boolean validateAadharNumber(String aadhaar) {
        if (aadhaar == null || !aadhaar.matches("[2-9][0-9]{11}")) {
            return false;
        }
        int c = 0;
        for (int i = 0; i < aadhaar.length(); i++) {
            int digit = aadhaar.charAt(aadhaar.length() - 1 - i) - '0';
            c = VERHOEFF_D[c][VERHOEFF_P[i % 8][digit]];
        }
        return c == 0;
    }
}
