/*
 * Static helpers for a card and AEPS payment flow. They convert between hex text, BCD and raw
 * bytes, and mask card, merchant and Aadhaar numbers for display. They map the integer transaction
 * and entry-mode constants of RaltevikPaymentConstants to labels, and detect the card network from
 * an AID or a card number. They also limit amount input on an EditText and produce MD5 hex digests
 * and date strings. The class keeps no state; only getAESEncryptedData and
 * calculateTransactionDuration read shared singletons, and the latter relies on start and end
 * times having been recorded there first.
 */
package in.raltevik.payment.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;

import in.raltevik.payment.sdk.aeps.AESAlgorithm;
import in.raltevik.payment.sdk.aeps.Tools;
import in.raltevik.payment.sdk.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class Utils {
    /**
     * Reads the named asset line by line and concatenates the lines with no separator, because
     * readLine strips the line terminators. On an IOException the stack trace is printed and
     * whatever was read so far is returned, which may be an empty string.
     */
    public static String getAssetsJson(String fileName, Context context) {
        StringBuilder buf = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            try (
                    BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Expects an even-length hex string and packs two characters into each byte, high nibble
     * first. For example "1A" gives (1 << 4) + 10 = 26, i.e. 0x1A. An odd length makes the last
     * iteration read past the end of the string.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Replaces indices 4 through 11 with X and keeps everything else. A 15-character
     * "123456789012345" becomes "1234XXXXXXXX345", and inputs of four characters or fewer come
     * back unchanged.
     */
    public static String getMaskedMID(String mid) {
        int length = mid.length();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 3 && i < 12)
                stringBuilder.append("X");
            else
                stringBuilder.append(mid.charAt(i));

        }
        return stringBuilder.toString();
    }

    /**
     * Prefixes zeros up to the requested width, so "42" with length 5 becomes "00042". Input
     * already at or over the width is returned as is, not truncated.
     */
    public static String padLeftZeros(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length - inputString.length()) {
            sb.append('0');
        }
        sb.append(inputString);

        return sb.toString();
    }

    /**
     * Unlike padLeftZeros, this cuts longer input to exactly length characters ("ABCDE", 3 gives
     * "ABC"). Shorter input is padded on the right with spaces ("AB", 4 gives "AB  ").
     */
    public static String padRightSpaces(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString.substring(0, length);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(inputString);
        while (sb.length() < length) {
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Appends each char's code in hex without zero padding. "A" gives "41", but a char below 0x10
     * such as a tab yields a single digit, so the output cannot always be split back into pairs.
     */
    public static String asciiToHex(String st) {
        char[] chars = st.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char aChar : chars) {
            sb.append(Integer.toHexString(aChar));
        }
        return sb.toString();
    }

    /**
     * Attaches a watcher that trims or rejects amount input as it is typed. Every setText inside
     * onTextChanged fires the watcher again on the new text, and each setSelection puts the cursor
     * back at the end because setText resets it.
     */
    public static void AmountEditTextWatch(EditText editText) {
        try {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                    try {
                        if (!charSequence.toString().isEmpty()) {

                            // With a decimal point present, more than two digits after it drop the
                            // last character. For example "12.345" has 6 - 2 = 4 > 3, so it
                            // becomes "12.34". Otherwise a value above 9999999 is replaced by the
                            // max_amount_limit string resource.
                            if (charSequence.toString().length() > 3 && charSequence.toString().contains(".")) {
                                if (charSequence.toString().length() - charSequence.toString().indexOf(".") > 3) {
                                    editText.setText(charSequence.toString().substring(0, charSequence.length() - 1));
                                    editText.setSelection(editText.getText().length());
                                } else {
                                    if (Double.parseDouble(charSequence.toString()) > 9999999) {
                                        editText.setText(R.string.max_amount_limit);
                                        editText.setSelection(editText.getText().length());
                                    }
                                }
                            } else if (charSequence.toString().contains(".") && (charSequence.toString().length() == 1)) {
                                editText.setText("");
                            } else {
                                // Whole numbers above 9999999 are cut to their first seven
                                // characters, e.g. "12345678" becomes "1234567". Short values with
                                // a point, such as "1.2", also land here and parse normally.
                                if (Double.parseDouble(charSequence.toString()) > 9999999) {
                                    editText.setText(charSequence.toString().substring(0, 7));
                                    editText.setSelection(editText.getText().length());
                                }
                            }

                        }

                    } catch (Exception error) {
                        Timber.e(error);
                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } catch (Exception error) {
            Timber.e(error);
        }
    }

    /**
     * Formats with a 0x prefix and lowercase digits: 255 gives "0xff", and negative values print
     * their two's-complement form, so -1 gives "0xffffffff".
     */
    public static String intToHexString(int integer) {
        return String.format(Locale.getDefault(), "0x%x", integer);
    }

    /**
     * Returns null for a null or empty buffer, a negative offset, a non-positive length, or a
     * range that runs past the end. For example, a buffer of 10 with offset 8 and length 3 fails
     * because 10 - 8 < 3. ISO-8859-1 maps each byte to exactly one char.
     */
    public static String bytesToAscii(byte[] buffer, int offset, int length) {
        String result = null;
        if ((buffer != null) && (buffer.length != 0)) {
            if ((offset < 0) || (length <= 0)) {
                return null;
            }
            if ((offset >= buffer.length) || (buffer.length - offset < length)) {
                return null;
            }

            byte[] buffTmp = new byte[length];
            System.arraycopy(buffer, offset, buffTmp, 0, length);
            try {
                result = new String(buffTmp, "ISO8859-1");
            } catch (UnsupportedEncodingException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Zero-pads to the next multiple of 8 bytes: 13 bytes gives 13 % 8 = 5, so 3 zeros are added
     * for 16. Input already a multiple of 8, including empty input, returns a same-length copy.
     */
    public static byte[] padData(byte[] data) {
        int padding = data.length % 8;
        if (padding > 0)
            padding = 8 - padding;
        byte[] newData = new byte[data.length + padding];
        System.arraycopy(data, 0, newData, 0, data.length);
        return newData;
    }


    /**
     * Returns true whenever the system reports an active network; the NetworkInfo connection state
     * is not read.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null;
    }

    /**
     * The body is read once with string() and parsed as ApiErrorResponse, with the error field
     * taking priority over message. Unparsable JSON, an empty body that parses to null, or both
     * fields being null all fall back to the generic text.
     */
    public static String getErrorMessage(ResponseBody error) {
        try {
            ApiErrorResponse errorResponse = new Gson().fromJson(error.string(), ApiErrorResponse.class);
            if (errorResponse.error != null) {
                return errorResponse.error;
            } else if (errorResponse.message != null) {
                return errorResponse.message;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return "Something went wrong";
    }


    /**
     * When nothing has focus, a new View is created only so there is a view to take a token from.
     * That view is not attached to any window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Keeps the first 6 and last 4 characters and masks the rest, so 16 digits give
     * "411111XXXXXX1111" with 6 X. Exactly 10 characters get no X, fewer than 10 produce
     * overlapping segments, and fewer than 6 throw.
     */
    public static String getMaskedPan(String cardNumber) {
        int length = cardNumber.length();
        int maskCount = length - 6 - 4;
        StringBuilder ret = new StringBuilder(cardNumber.substring(0, 6));
        for (int i = 0; i < maskCount; i++)
            ret.append('X');
        ret.append(cardNumber.substring(length - 4, length));
        return ret.toString();
    }

    /**
     * Same scheme as getMaskedPan but keeps the first 8 and last 2 characters, so a 16-character
     * value gets 6 X.
     */
    public static String getMaskedBinNumber(String binNumber) {
        int length = binNumber.length();
        int maskCount = length - 8 - 2;
        StringBuilder ret = new StringBuilder(binNumber.substring(0, 8));
        for (int i = 0; i < maskCount; i++)
            ret.append('X');
        ret.append(binNumber.substring(length - 2, length));
        return ret.toString();
    }

    /**
     * Case labels must be distinct compile-time constants, so the three entry modes are guaranteed
     * different. Any other value throws instead of returning a label.
     */
    public static String getCardType(int entryMode) {
        String cardType;
        switch (entryMode) {
            case RaltevikPaymentConstants.CARD_TYPE_MAG:
                cardType = "magstripe";
                break;
            case RaltevikPaymentConstants.CARD_TYPE_IC:
                cardType = "chip";
                break;
            case RaltevikPaymentConstants.CARD_TYPE_PICC:
                cardType = "contactless";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + entryMode);
        }
        return cardType;
    }

    /**
     * PURCHASE returns early, and any unknown type, AEPS types included, falls back to "Purchase"
     * rather than throwing. MICROATM and AEPS_CASH_WITHDRAWAL share the label "Withdrawal".
     */
    public static String getTransactionTypeForHeading(int transactionType) {
        String transaction_type;
        switch (transactionType) {
            case RaltevikPaymentConstants.PURCHASE:
                transaction_type = "Purchase";
                return transaction_type;
            case RaltevikPaymentConstants.CASH_AT_POS:
                transaction_type = "Cash at Pos";
                break;
            case RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK:
                transaction_type = "Purchase with cashback";
                break;
            case RaltevikPaymentConstants.VOID:
                transaction_type = "Void";
                break;
            case RaltevikPaymentConstants.REFUND:
                transaction_type = "Refund";
                break;
            case RaltevikPaymentConstants.MICROATM:
                transaction_type = "Withdrawal";
                break;
            case RaltevikPaymentConstants.TIP:
                transaction_type = "Tip";
                break;
            case RaltevikPaymentConstants.PREAUTH:
                transaction_type = "Preauth";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY:
                transaction_type = "Balance Enquiry";
                break;
            case RaltevikPaymentConstants.MONEY_ADD:
                transaction_type = "money_add";
                break;
            case RaltevikPaymentConstants.BALANCE_UPDATE:
                transaction_type = "balance_update";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC:
                transaction_type = "balance_enquiry_ncmc";
                break;
            case RaltevikPaymentConstants.UPI:
                transaction_type = "UPI";
                break;
            case RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY:
                transaction_type = "Balance Enq";
                break;
            case RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL:
                transaction_type = "Withdrawal";
                break;
            case RaltevikPaymentConstants.AEPS_MINI_STATEMENT:
                transaction_type = "Mini Statement";
                break;
            case RaltevikPaymentConstants.AEPS_CASH_DEPOSIT:
                transaction_type = "Cash Deposit";
                break;
            case RaltevikPaymentConstants.AEPS_FUND_TRANSFER:
                transaction_type = "Fund Transfer";
                break;
            case RaltevikPaymentConstants.AEPS_AUTHENTICATION:
                transaction_type = "Authentication";
                break;
            default:
                transaction_type = "Purchase";
                break;
        }
        return transaction_type;
    }

    /**
     * Has no AEPS cases, so AEPS transaction types throw IllegalStateException here, unlike the
     * heading variant, which defaults to "Purchase".
     */
    public static String getTransactionTypeForSubHeading(int transactionType) {
        String transaction_type;
        switch (transactionType) {
            case RaltevikPaymentConstants.PURCHASE:
                transaction_type = "purchase";
                break;
            case RaltevikPaymentConstants.CASH_AT_POS:
                transaction_type = "cash at pos";
                break;
            case RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK:
                transaction_type = "purchase with cashback";
                break;
            case RaltevikPaymentConstants.VOID:
                transaction_type = "Void";
                break;
            case RaltevikPaymentConstants.REFUND:
                transaction_type = "Refund";
                break;
            case RaltevikPaymentConstants.MICROATM:
                transaction_type = "Withdrawal";
                break;
            case RaltevikPaymentConstants.TIP:
                transaction_type = "tip";
                break;
            case RaltevikPaymentConstants.PREAUTH:
                transaction_type = "preauth";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY:
                transaction_type = "Balance Enquiry";
                break;
            case RaltevikPaymentConstants.MONEY_ADD:
                transaction_type = "money_add";
                break;
            case RaltevikPaymentConstants.BALANCE_UPDATE:
                transaction_type = "balance_update";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC:
                transaction_type = "balance_enquiry_ncmc";
                break;
            case RaltevikPaymentConstants.UPI:
                transaction_type = "UPI";
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + transactionType);
        }
        return transaction_type;
    }

    /**
     * Gives lowercase snake_case identifiers, mapping PURCHASE to "sales" and MICROATM to
     * "cash_withdrawal". UPI and every AEPS type are missing here and throw.
     */
    public static String getTransactionType(int transactionType) {
        String transaction_type;
        switch (transactionType) {
            case RaltevikPaymentConstants.PURCHASE:
                transaction_type = "sales";
                break;
            case RaltevikPaymentConstants.CASH_AT_POS:
                transaction_type = "cash_at_pos";
                break;
            case RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK:
                transaction_type = "purchase_with_cashback";
                break;
            case RaltevikPaymentConstants.VOID:
                transaction_type = "void";
                break;
            case RaltevikPaymentConstants.REFUND:
                transaction_type = "refund";
                break;
            case RaltevikPaymentConstants.MICROATM:
                transaction_type = "cash_withdrawal";
                break;
            case RaltevikPaymentConstants.TIP:
                transaction_type = "tip";
                break;
            case RaltevikPaymentConstants.PREAUTH:
                transaction_type = "preauth";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY:
                transaction_type = "balance_enquiry";
                break;
            case RaltevikPaymentConstants.MONEY_ADD:
                transaction_type = "money_add";
                break;
            case RaltevikPaymentConstants.BALANCE_UPDATE:
                transaction_type = "balance_update";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC:
                transaction_type = "balance_enquiry_ncmc";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + transactionType);
        }
        return transaction_type;
    }

    /**
     * Upper-cases only the first character and leaves the rest as given, so "sales" becomes
     * "Sales". Null and empty input are returned unchanged.
     */
    public static String getCamelCaseType(String value) {
        if (value != null && !value.isEmpty())
            return value.substring(0, 1).toUpperCase() + value.substring(1);
        else return value;
    }

    /**
     * Each pattern is anchored with ^ because regexMatch uses find(), which would otherwise match
     * anywhere in the AID. For example, "A0000000031010" returns "visa", and the first matching
     * prefix in this order wins.
     */
    public static String getNetworkType(String aid) {
        if (regexMatch("^A000000003", aid)) {
            return "visa";
        } else if (regexMatch("^A000000004", aid)) {
            return "master";
        } else if (regexMatch("^A000000524", aid)) {
            return "rupay";
        } else if (regexMatch("^A000000152", aid)) {
            return "diners";
        } else if (regexMatch("^A000000065", aid)) {
            return "jcb";
        } else if (regexMatch("^A000000333", aid)) {
            return "upi";
        } else {
            return "other";
        }
    }

    /**
     * Returns true on the first prefix the number starts with; an empty prefix array always gives
     * false.
     */
    public static boolean hasAnyCardNumberPrefix(String number, String[] prefixes) {
        for (String prefix : prefixes) {
            if (number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists are tried in the order of the if chain, and the first list containing a matching
     * prefix decides. For example, "6521..." matches "6521" and gives "rupay", "8100..." gives
     * "upi", and "3400..." is in no list, so it gives "other".
     */
    public static String getNetworkTypeByCardNumber(String cardNumber) {
        String[] prefixesVisa = new String[]{"4"};
        String[] prefixesMastercard = new String[]{"2221", "2222", "2223", "2224", "2225", "2226", "2227", "2228", "2229", "223", "224", "225", "226", "227", "228", "229", "23", "24", "25", "26", "270", "271", "2720", "50", "51", "52", "53", "54", "55"};
        String[] prefixesRuPay = new String[]{"60", "6521", "6522"};
        String[] prefixesDinersClub = new String[]{"300", "301", "302", "303", "304", "305", "309", "36", "38", "39"};
        String[] prefixesJCB = new String[]{"35"};
        String[] prefixesUPI = new String[]{"62", "81"};

        if (hasAnyCardNumberPrefix(cardNumber, prefixesVisa)) {
            return "visa";
        } else if (hasAnyCardNumberPrefix(cardNumber, prefixesMastercard)) {
            return "master";
        } else if (hasAnyCardNumberPrefix(cardNumber, prefixesRuPay)) {
            return "rupay";
        } else if (hasAnyCardNumberPrefix(cardNumber, prefixesDinersClub)) {
            return "diners";
        } else if (hasAnyCardNumberPrefix(cardNumber, prefixesJCB)) {
            return "jcb";
        } else if (hasAnyCardNumberPrefix(cardNumber, prefixesUPI)) {
            return "upi";
        } else {
            return "other";
        }
    }


    /**
     * Compiles the pattern on every call and uses find(), so an unanchored expression matches a
     * substring anywhere in arg.
     */
    public static boolean regexMatch(String expression, String arg) {

        Pattern pattern = Pattern.compile(expression);
        java.util.regex.Matcher matcher = pattern.matcher(arg);
        return matcher.find();
    }

    /**
     * range is the 1-based byte position and index the 1-based bit counted from the least
     * significant end. For data "0104", range 2 and index 3: 0x04 >> 2 = 1, so the result is true.
     * The sign extension of the shift does not matter because & 1 keeps only the lowest bit.
     */
    public static boolean isBitSet(String data, int range, int index) {

        byte[] serviceCodeCvv = hexString2Bytes(data);

        int index1 = range - 1; // position of byte in data

        return ((serviceCodeCvv[index1] >> (index - 1)) & 1) >= 1;

    }

    public static byte[] hexString2Bytes(String sBuff) {
        if (sBuff.isEmpty()) {
            return new byte[0];
        }

        // Rounds the byte count up, and odd input gets a trailing '0' appended, so "ABC" becomes
        // [0xAB, 0xC0]. Characters that are not hex digits count as 0 through hex2byte.
        int nLen = (sBuff.length() + 1) / 2;
        byte[] pTo = new byte[nLen];

        if ((sBuff.length() & 1) == 1) {
            sBuff += "0";
        }

        for (int i = 0; i < nLen; i++) {
            byte bcdh = (byte) (hex2byte(sBuff.charAt(i * 2)) << 4);
            byte bcdl = (byte) (hex2byte(sBuff.charAt(i * 2 + 1)));

            // & binds tighter than |, so this is bcdh | (bcdl & 0xff). Casting back to byte drops
            // the sign-extended high bits that a negative bcdh brings in.
            pTo[i] = (byte) (bcdh | bcdl & 0xff);
        }

        return pTo;
    }

    /**
     * Turns each pair of hex digits into one char, so "4142" gives "AB". An odd length fails on
     * the last substring, and non-hex digits throw NumberFormatException.
     */
    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Encodes the platform-default bytes of str as uppercase hex. Masking with 0x0f0 before
     * shifting keeps negative bytes from indexing outside the 16-entry table.
     */
    public static String str2HexStr(String str) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bs = str.getBytes();
        int bit;
        for (byte b : bs) {
            bit = (b & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = b & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * Null gives an empty string. Each byte is masked to 0..255, formatted as two lowercase digits
     * and uppercased at the end, so [0x0A, 0xFF] gives "0AFF".
     */
    public static String bytes2HexString(byte[] byte_package) {
        if (byte_package == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (byte byteChar : byte_package)
            buffer.append(String.format("%02x", byteChar & 0xFF));
        return buffer.toString().toUpperCase();
    }


    /**
     * Works only for a BitmapDrawable; any other Drawable subtype fails the cast. PNG is lossless,
     * so the quality value of 100 has no effect on the output.
     */
    public static byte[] getVariableImage(Drawable d) {
        BitmapDrawable bitDw = ((BitmapDrawable) d);
        Bitmap bmp = bitDw.getBitmap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static boolean isStrNotEmpty(String str) {
        // Unlike isValid, whitespace-only text counts as not empty here.
        return str != null && !str.isEmpty();
    }

    /**
     * Splits on runs of underscore, dot, comma or whitespace, capitalises each word and joins the
     * words with spaces. For example, "BALANCE_ENQUIRY" gives "Balance Enquiry". An empty string
     * or a leading separator yields an empty word, and substring(0, 1) then throws.
     */
    public static String toCamelCase(final String init) {
        final String[] words = init.split("[_.,\\s]+");
        for (int i = 0; i < words.length; i++) {
            words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1).toLowerCase();
        }

        return TextUtils.join(" ", words);
    }

    /**
     * "microatm" is special-cased because toCamelCase would only give "Microatm". Other values are
     * split and capitalised, e.g. "cash_at_pos" gives "Cash At Pos".
     */
    public static String getTransactionTypeText(String value) {
        if (value.equals("microatm")) {
            return "Cash Withdrawal";
        } else {
            return toCamelCase(value);
        }
    }

    /**
     * PURCHASE has no case of its own and reaches "Purchase" through default, as any unknown value
     * does. MICROATM and AEPS_CASH_WITHDRAWAL both show "Cash Withdrawal".
     */
    public static String getTransactionTypeTextByInt(int value) {
        String transaction_type;
        switch (value) {
            case RaltevikPaymentConstants.CASH_AT_POS:
                transaction_type = "Cash @ POS";
                break;
            case RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK:
                transaction_type = "Purchase with Cashback";
                break;
            case RaltevikPaymentConstants.VOID:
                transaction_type = "Void";
                break;

            case RaltevikPaymentConstants.REFUND:
                transaction_type = "Refund";
                break;

            case RaltevikPaymentConstants.MICROATM:
                transaction_type = "Cash Withdrawal";
                break;
            case RaltevikPaymentConstants.TIP:
                transaction_type = "Tip";
                break;
            case RaltevikPaymentConstants.PREAUTH:
                transaction_type = "Preauth";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY:
                transaction_type = "Balance Enquiry";
                break;
            case RaltevikPaymentConstants.BALANCE_ENQUIRY_NCMC:
                transaction_type = "Balance Enquiry NCMC";
                break;

            case RaltevikPaymentConstants.UPI:
                transaction_type = "UPI";
                break;
            case RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY:
                transaction_type = "Balance Enquiry";
                break;
            case RaltevikPaymentConstants.AEPS_CASH_WITHDRAWAL:
                transaction_type = "Cash Withdrawal";
                break;
            case RaltevikPaymentConstants.AEPS_MINI_STATEMENT:
                transaction_type = "Mini Statement";
                break;
            case RaltevikPaymentConstants.AEPS_CASH_DEPOSIT:
                transaction_type = "Cash Deposit";
                break;

            case RaltevikPaymentConstants.AEPS_FUND_TRANSFER:
                transaction_type = "Fund Transfer";
                break;

            case RaltevikPaymentConstants.AEPS_AUTHENTICATION:
                transaction_type = "Authentication";
                break;


            default:
                transaction_type = "Purchase";
                break;

        }
        return transaction_type;
    }

    /**
     * Same PNG encoding as getVariableImage, but it takes the Bitmap directly, so no cast is
     * involved.
     */
    public static byte[] bitmap2bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

    /*************************************************************************
     * Function name : bytes2bitmap
     * Description : Convert the byte array to the bitmap
     * Input parameters : bt - byte array
     * Return value : bitmap
     *************************************************************************/
    public Bitmap bytes2bitmap(byte[] bt) {
        // This is an instance method, so callers need a Utils object. BitmapFactory returns null
        // when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(bt, 0, bt.length);
    }

    /**
     * Subtracting 87 maps 'a' (97) to 10, 55 maps 'A' (65) to 10 and 48 maps '0' to 0. Any other
     * character gives 0 rather than an error.
     */
    public static byte hex2byte(char c) {
        return (byte) ((c <= 'f' && c >= 'a') ?
                (c - 87) : (c <= 'F' && c >= 'A') ?
                (c - 55) : (c <= '9' && c >= '0') ? (c - 48) : 0);
    }

    /**
     * Returns 32 lowercase hex characters, or null if the MD5 algorithm is not available.
     */
    public static String str2HashMD5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Integer.toHexString drops leading zeros, so a byte such as 0x05 needs the '0'
                // prepended to keep two digits.
                if (h.length() < 2) hexString.append('0');
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Timber.tag("MyTag").e(e, "Something went wrong");
        }
        return null;
    }

    /**
     * Compares against a fresh array of the same length, so it returns true when every byte is
     * zero, including for a zero-length array.
     */
    public static boolean isEmpty(byte[] b) {
        byte[] bln = new byte[b.length];

        return Arrays.equals(b, bln);
    }

    /**
     * Writes the low 8 bits of nVal into the first nLen bytes; an nLen larger than the array
     * throws.
     */
    public static void memset(byte[] buff, int nVal, int nLen) {
        for (int nData = 0; nData < nLen; nData++) {
            buff[nData] = (byte) nVal;
        }
    }

    /**
     * %02X on a Byte adds 256 to negative values, so -1 prints as "FF" and every byte yields
     * exactly two uppercase digits.
     */
    public static String Bcd2Asc(byte[] bcd) {
        StringBuilder StrBuf = new StringBuilder();
        for (byte aBcd : bcd) {
            StrBuf.append(String.format("%02X", aBcd));
        }
        return StrBuf.toString();
    }

    /**
     * Packs pairs of hex characters into bytes, so "1A2b" gives [0x1A, 0x2B]. A trailing odd
     * character is ignored by the halving, and non-hex characters fall into the minus-48 branch.
     */
    public static byte[] Asc2Bcd(String strAsc) {
        byte[] bcdBuf;
        int nAscLen;
        byte[] AscBuf = strAsc.getBytes();
        nAscLen = AscBuf.length;
        nAscLen /= 2;
        bcdBuf = new byte[nAscLen];
        for (int i = 0; i < nAscLen; i++) {
            if ((AscBuf[2 * i] >= 0x61) && (AscBuf[2 * i] <= 0x66)) {
                bcdBuf[i] = (byte) (AscBuf[2 * i] - 87);
            } else if ((AscBuf[2 * i] >= 0x41) && (AscBuf[2 * i] <= 0x46)) {
                bcdBuf[i] = (byte) (AscBuf[2 * i] - 55);
            } else {
                bcdBuf[i] = (byte) (AscBuf[2 * i] - 48);
            }
            // Multiplying by 16 moves the first digit into the high nibble. For 'F', 15 * 16 = 240
            // wraps to -16 as a byte, and adding the low nibble still produces the right bit
            // pattern modulo 256.
            bcdBuf[i] *= 16;

            if ((AscBuf[2 * i + 1] >= 0x61) && (AscBuf[2 * i + 1] <= 0x66)) {
                bcdBuf[i] += (byte) (AscBuf[2 * i + 1] - 87);
            } else if ((AscBuf[2 * i + 1] >= 0x41) && (AscBuf[2 * i + 1] <= 0x46)) {
                bcdBuf[i] += (byte) (AscBuf[2 * i + 1] - 55);
            } else {
                bcdBuf[i] += (byte) (AscBuf[2 * i + 1] - 48);
            }
        }
        return bcdBuf;
    }

    public static byte[] Long2Bcd(int nLong, int nLen) {
        byte[] bcd = new byte[nLen];
        // two decimal digits per byte, least significant digits in the last byte
        for (int i = nLen - 1; i >= 0; i--) {
            // For example, 12345 with nLen 3 gives [0x01, 0x23, 0x45]. With nLen 2, the leading
            // digit is dropped and the result is [0x23, 0x45].
            int twoDigits = nLong % 100;
            nLong /= 100;
            bcd[i] = (byte) ((twoDigits % 10) | ((twoDigits / 10) << 4));
        }

        return bcd;
    }

    /**
     * Reads len bytes starting at pos and adds two decimal digits per byte, so [0x01, 0x23, 0x45]
     * gives 12345. Four bytes at most 99999999 fit in an int, while five or more can overflow.
     */
    public static int Bcd2Long(byte[] bcd, int pos, int len) {
        int nData = 0;
        for (int i = 0; i < len; i++) {
            byte bb = bcd[pos + i];
            nData *= 100;
            nData += (10 * ((bb >> 4) & 0x0F)) + ((bb) & 0x0F);
        }

        return nData;

    }

    /**
     * Bytes are compared as unsigned values, so 0x80 ranks above 0x7F. The first differing
     * position decides the result, and only the first len bytes are checked.
     */
    public static int memcmp(byte[] buff1, byte[] buff2, int len) {
        for (int i = 0; i < len; i++) {
            if ((buff1[i] & 0xFF) < (buff2[i] & 0xFF)) {
                return -1;
            } else if ((buff1[i] & 0xFF) > (buff2[i] & 0xFF)) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean isValid(String data) {
        // Trimming means whitespace-only text counts as invalid.
        return data != null && !data.trim().isEmpty();
    }

    public static void Sleep(int MillSeconds) {
        try {
            Thread.sleep(MillSeconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see that
            // an interruption happened.
            Thread.currentThread().interrupt();
        }
    }

    public static String MyGetDateTime() {
        // Produces 12 digits, year with two digits, in the default time zone; for example, 5 pm on
        // 9 March of a '24 year gives "240309170000".
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Date currentDateandTime = new Date();
        return sdf.format(currentDateandTime);
    }

    /**
     * Copies len bytes from start; a range outside src makes arraycopy throw.
     */
    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] res = new byte[len];
        System.arraycopy(src, start, res, 0, len);
        return res;
    }

    public static boolean isValidEmail(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        // matches() requires the whole string to fit the Android email pattern, not just a part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isValidPhone(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        // Uses the Android phone pattern over the whole sequence; empty or null input returns
        // false before matching.
        return Patterns.PHONE.matcher(s).matches();
    }

    /**
     * Keeps the first 6 and last 2 characters, so "123456789012" becomes "123456XXXX12". Inputs
     * shorter than 8 characters give overlapping segments or throw.
     */
    public static String getMaskedAadhaar(String aadhaarNumber) {
        int length = aadhaarNumber.length();
        int maskCount = length - 6 - 2;
        StringBuilder ret = new StringBuilder(aadhaarNumber.substring(0, 6));
        for (int i = 0; i < maskCount; i++)
            ret.append('X');
        ret.append(aadhaarNumber.substring(length - 2, length));
        return ret.toString();
    }

    public static String getHashedAadhaar(String aadhaar) {

        // Create MessageDigest instance for MD5
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");


            // Add aadhaar bytes to digest
            md.update(aadhaar.getBytes());
            // Get the hash's bytes
            byte[] bytes = md.digest();

            // Convert it to hexadecimal format
            BigInteger bi = new BigInteger(1, bytes);

            // BigInteger.toString(16) drops leading zero digits, so the loop prepends zeros back
            // to 32 characters. The result matches str2HashMD5, but a missing MD5 algorithm throws
            // here instead of returning null.
            StringBuilder md5 = new StringBuilder(bi.toString(16));
            while (md5.length() < 32) {
                md5.insert(0, "0");
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);

        }

    }

    public static String getAESEncryptedData(String data) {
        // Encryption runs only on API level 26 or higher; older devices get null. The key comes
        // from the TerminalParameters singleton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return AESAlgorithm.encrypt(data, TerminalParameters.getInstance().getSecretKey());
        }
        return null;
    }

    public static String getCurrentDate() {
        Date date = new Date();
        // Day-first date such as "09/03/2024" in the device's default locale.
        SimpleDateFormat sm = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return sm.format(date);
    }

    public static String getTime() {
        // 24-hour hours and minutes, e.g. "17:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }
    public static long getCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        // Milliseconds since the epoch; the same clock whose values calculateTransactionDuration
        // subtracts.
        return cal.getTimeInMillis();
    }
    public static String calculateTransactionDuration()
    {
        String transactionTotalDuration = "1 sec";
        try{
            // The start and end times must be stored on the constants singleton before this is
            // called. For example, a 1500 ms gap gives "1.5 sec", and 12000 ms gives "12 sec",
            // since "##.##" drops trailing zeros.
            long startTime = RaltevikPaymentConstants.getInstance().getStartTime();
            long endTime = RaltevikPaymentConstants.getInstance().getEndTime();
            LogUtils.printLog("TransactionStartTime :",startTime+"");
            LogUtils.printLog("TransactionEndTime :",endTime+"");
            DecimalFormat decimalFormat = new DecimalFormat("##.##");
            transactionTotalDuration = decimalFormat.format((endTime - startTime) / 1000.0D) + " sec";
            LogUtils.printLog("TransactionTotalDuration : ",transactionTotalDuration);
        }catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while reading or formatting resets the result to the "1 sec" default.
            transactionTotalDuration = "1 sec";
        }
        return transactionTotalDuration;
    }
    /**
     * Linear search that returns the first bank whose IIN equals the given one. A null or empty
     * list, a null iin or no match all give null.
     */
    public static ApiResponse.IINFile getBank(List<ApiResponse.IINFile> banks, String iin) {
        if (banks != null && !banks.isEmpty() && iin != null)
            for (ApiResponse.IINFile data : banks) {
                if (data.getIIN().equals(iin))
                    return data;
            }

        return null;
    }

    public static boolean checkApplicationBuildTypeVM30(String buildType)
    {
       // Case-insensitive, so "VM30" also matches, unlike the case-sensitive switch in
       // checkApplicationBuildType.
       return buildType.equalsIgnoreCase("vm30");
    }
    public static boolean isTransactionNotRequiredAmount(int transactionType) {
        // These six types skip the amount prompt; every other type, PURCHASE and UPI included,
        // returns false.
        return transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY ||
                transactionType == RaltevikPaymentConstants.AEPS_BALANCE_ENQUIRY ||
                transactionType == RaltevikPaymentConstants.AEPS_MINI_STATEMENT ||
                transactionType == RaltevikPaymentConstants.AEPS_AUTHENTICATION ||
                transactionType == RaltevikPaymentConstants.VOID ||
                transactionType == RaltevikPaymentConstants.REFUND;
    }

    /**
     * Matching is case-sensitive: only "a75" and "wpos" build a PID request intent through Tools,
     * and any other value throws IllegalStateException.
     */
    public static Intent checkApplicationBuildType(String buildType) {

        LogUtils.printLog("CheckAppBuildType : ", buildType);
        Intent intent;
        switch (buildType) {
            case "a75":
                intent = Tools.a75PidRequest();
                break;
            case "wpos":
                intent = Tools.wposPidRequest();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + buildType);
        }
        return intent;
    }

    public static boolean checkTransactionAmountValidation(int transaction_amount)
    {
        LogUtils.printLog("CheckTransactionAmountValidation : ","Init");
        // Only strictly positive amounts pass, so zero and negative values fail, and the outcome
        // is logged either way.
        if(transaction_amount > 0) {
            LogUtils.printLog("CheckTransactionAmountValidation : ","Success");
            return true;
        } else{
            LogUtils.printLog("CheckTransactionAmountValidation : ","Failed");

            return false;
        }
    }

}
