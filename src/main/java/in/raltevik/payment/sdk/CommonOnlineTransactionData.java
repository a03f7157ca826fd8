/*
 * Builds the field values of an online card authorization request from the current
 * TransactionSession. Each value comes from session fields for a magnetic-stripe card and from
 * getTagValue for chip and contactless cards. Most getters dereference mTransactionSession without
 * a null check, so it must be assigned first; terminal-wide values come from the
 * TerminalParameters singleton and encryption from the KeyManager singleton. Track data and the
 * PAN are length-prefixed, hex-encoded and encrypted, amounts are zero-padded to twelve digits,
 * and the additional-data getters concatenate fixed-position codes. For micro-ATM and
 * balance-enquiry transactions, getEncryptedTrack2Data writes serviceCodeCondition into the
 * session and getServiceCodeCondition then returns it, so that call must come first.
 */
package in.raltevik.payment.sdk;

import android.text.TextUtils;

public class CommonOnlineTransactionData {

    /**
     * Package-private and never assigned in this class, so the owning code sets it before calling
     * any session-based getter.
     */
    TransactionSession mTransactionSession;
    /**
     * Used with String.matches, so the whole input must consist of these characters. The word
     * class covers only ASCII letters, digits and underscore by default, and the trailing star
     * lets an empty string match.
     */
    public static final String IS_ENGLISH_REGEX = "^[ \\w \\d \\s \\. \\& \\+ \\- \\, \\! \\@ \\# \\$ \\% \\^ \\* \\( \\) \\; \\\\ \\/ \\| \\< \\> \\\" \\' \\? \\= \\: \\[ \\] ]*$";


    public String getKSN() {
        return mTransactionSession.ksn;
    }

    public String getMaskedPan(){
        return Utils.getMaskedPan(mTransactionSession.cardNumber);
    }

    public String getMaskedBin(){
        return Utils.getMaskedBinNumber(mTransactionSession.cardNumber);
    }

    /**
     * Null gives false and an empty string gives true; for example "Café" gives false because é is
     * outside the allowed set.
     */
    public static boolean isEnglish(final String str){
        if(str == null) {
            return false;
        } else {
            return str.matches(IS_ENGLISH_REGEX);
        }

    }

    /**
     * Tag 0x4F is tried first and 0x9F06 only when the first is null or empty, so the result can
     * still be empty.
     */
    public String getAid() {
        // card types: 0 = magnetic stripe, 1 = chip (IC), 2 = contactless (NFC)
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            return "";
        } else {
            String aid = getTagValue(0x4F);
            if ((aid == null) || (aid.equalsIgnoreCase(""))) {
                aid = getTagValue(0x9F06);
            }
            return aid;
        }
    }

    /**
     * Returns an empty string for any tag, so every chip and contactless path in this class
     * receives "" and either uses its fallback or passes the empty value on.
     */
    public String getTagValue(int tag) {
        return "";
    }



    public String getEncryptedTrack1Data() {
        String track1 ;
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            track1 = mTransactionSession.track1;
        } else {
            track1 = getTagValue(0x9F1F);
        }

        // Prefixes the track with its length as three zero-padded digits, so a 37-character track
        // becomes "037" followed by the track; a null track throws at length().
        String track1plain = String.format("%03d", track1.length()) + track1;
        String track1HexPlain = Utils.str2HexStr(track1plain);
        // The hex text goes to KeyManager.getEncryptedData, and the returned bytes come back as a
        // hex string.
        return Utils.bytes2HexString(KeyManager.getInstance().getEncryptedData(track1HexPlain));
    }

    public String getEncryptedTrack2Data() {
        String track2;
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            track2 = mTransactionSession.track2;
        } else {
            track2 = getTagValue(0x57);
        }

        // Every 'D' becomes '=' before splitting, and characters 4 to 6 of the part after the
        // first separator become serviceCodeCondition. For "1234567890123456D25121010000" that
        // part is "25121010000", giving "101". Input without a separator, or with fewer than seven
        // characters after it, throws.
        if ((mTransactionSession.transactionType == RaltevikPaymentConstants.MICROATM) || (mTransactionSession.transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY)) {
            String[] splittedTrack2 = track2.replace("D", "=").split("=");
            mTransactionSession.serviceCodeCondition = splittedTrack2[1].substring(4, 7);
        }

        String track2plain = String.format("%03d", track2.length()) + track2;
        String track2HexPlain = Utils.str2HexStr(track2plain);
        return Utils.bytes2HexString(KeyManager.getInstance().getEncryptedData(track2HexPlain));
    }



    /**
     * Fallback is checked before card type, so a fallback transaction gets the fallback code
     * whatever its card type; an unrecognised card type gives "000".
     */
    public String getPosEntryMode() {
        if (mTransactionSession.isFallback) {
            return "801";
        }

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            return "901";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            return "051";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            return "071";
        }

        return "000";
    }

    /**
     * For magnetic stripe, amount (plus otherAmount for purchase with cashback) is zero-padded to
     * twelve digits, so 1500 and 500 give "000000002000". Other cards return tag 0x9F02 as read.
     */
    public String getAmount() {
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            if (mTransactionSession.transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK) {
                return String.format("%012d", (mTransactionSession.amount + mTransactionSession.otherAmount));
            } else {
                return String.format("%012d", (mTransactionSession.amount));
            }
        } else {
            return getTagValue(0x9F02);
        }
    }

    /**
     * The chip path takes the first four characters of tag 0x5F24. If that is empty, it takes the
     * four characters after the PAN and one separator in tag 0x57 (zero-based indices 17 to 20 for
     * a 16-digit PAN), and "0000" when both are empty.
     */
    public String getExpiryDate(){
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            return mTransactionSession.expiryDate;
        } else {
            String expiry = getTagValue(0x5F24);
            if (expiry != null && !expiry.isEmpty()) {
                return expiry.substring(0, 4);

            } else {
                final String track2 = getTagValue(0x57);
                if (!track2.isEmpty()) {
                    return track2.substring(mTransactionSession.cardNumber.length() + 1,
                            mTransactionSession.cardNumber.length() + 5);
                }else {
                    return "0000";
                }
            }

        }

    }

    /**
     * Empty becomes "000", then the value is parsed as hex and anything not above zero also
     * becomes "000": "01" stays "01", "00" becomes "000", and non-hex text throws
     * NumberFormatException.
     */
    public String getCardSequenceNumber(){
        String cardSeq;
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            cardSeq = mTransactionSession.cardSequenceNumber;
        } else {
            cardSeq = getTagValue(0x5F34);
        }

        if (TextUtils.isEmpty(cardSeq)) {
            cardSeq = "000";
        }
        cardSeq = Integer.parseInt(cardSeq, 16) > 0 ? cardSeq : "000";

        return cardSeq;

    }

    /**
     * Magnetic-stripe cards and the micro-ATM and balance-enquiry types return the session value
     * as stored; other chip transactions read tag 0x5F30, defaulting to "000".
     */
    public String getServiceCodeCondition(){
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            return mTransactionSession.serviceCodeCondition;
        } else if((mTransactionSession.transactionType == RaltevikPaymentConstants.MICROATM) || (mTransactionSession.transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY)) {

            return mTransactionSession.serviceCodeCondition;
        } else {
            String serviceCondition = getTagValue(0x5F30);
            if ((serviceCondition == null) || serviceCondition.isEmpty()) {
                serviceCondition = "000";
            }
            return serviceCondition;
        }

    }


    public String getTerminalId(){
        return TerminalParameters.getInstance().getTid();
    }

    public String getMerchantId(){
        return TerminalParameters.getInstance().getMid();
    }

    /**
     * The twelve-digit field holds otherAmount, or amount when isAmountRequired is true. A master
     * network always gets the 0940356D prefix. On magnetic stripe, any other network gets 9090356D
     * only for purchase with cashback, while on chip rupay, diners, upi and jcb always get it and
     * other networks get none. Example: master with otherAmount 250 gives "0940356D000000000250".
     */
    public String getOtherAmount(boolean isAmountRequired) {

        String otherAmountString = String.format("%012d", mTransactionSession.otherAmount);
        if (isAmountRequired) {
            otherAmountString = String.format("%012d", (mTransactionSession.amount));
        }
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            if (Utils.getNetworkTypeByCardNumber(mTransactionSession.cardNumber).equals("master")) {
                return "0940356D" + otherAmountString;
            } else {
                if (mTransactionSession.transactionType == RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK) {
                    return "9090356D" + otherAmountString;
                } else {
                    return otherAmountString;
                }
            }
        } else {
            final String networkName = Utils.getNetworkType(getAid());

            if (networkName.equals("master")) {
                return "0940356D" + otherAmountString;
            } else if (networkName.equals("rupay") || networkName.equals("diners") || networkName.equals("upi")|| networkName.equals("jcb")) {
                return "9090356D" + otherAmountString;
            } else {
                return otherAmountString;
            }

        }
    }

    public String getEncryptedPinData() {
        return Utils.bytes2HexString(mTransactionSession.pinBlockData);
    }

    /**
     * Same length-prefix scheme as the tracks: a 16-digit PAN is encoded as "016" followed by the
     * digits.
     */
    public String getEncryptedPAN() {
        final String cardNumber = mTransactionSession.cardNumber;
        final String cardNumberCountAppended = String.format("%03d", cardNumber.length()) + cardNumber;
        String panHex = Utils.str2HexStr(cardNumberCountAppended);
        return Utils.bytes2HexString(KeyManager.getInstance().getEncryptedData(panHex));
    }

    /**
     * Parses the last six hex digits of the KSN and adds 100004, so a KSN ending "00000A" gives 10
     * + 100004 = "100014". The sum is at most 16877219, so it fits an int. A KSN shorter than six
     * characters throws.
     */
    public String getStan() {
        String ksn = mTransactionSession.ksn;
        int ksnDec = Integer.parseInt(ksn.substring(ksn.length() - 6, ksn.length()), 16);

        return Integer.valueOf(ksnDec + 100004).toString();
    }

    /**
     * Micro-ATM and balance-enquiry transactions always use the micro-ATM layout. Otherwise master
     * gets its own layout and every other network, including an unrecognised one, gets the
     * getAdditionalDataRupay layout.
     */
    public String getAdditionalData() {
        if ((mTransactionSession.transactionType == RaltevikPaymentConstants.MICROATM) || (mTransactionSession.transactionType == RaltevikPaymentConstants.BALANCE_ENQUIRY)) {
            return getAdditionalDataRupayForMatm();
        }

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            if (Utils.getNetworkTypeByCardNumber(mTransactionSession.cardNumber).equals("master")) {
                return getAdditionalDataMaster();
            } else {
                return getAdditionalDataRupay();
            }
        } else {
            if (Utils.getNetworkType(getAid()).equals("master")) {
                return getAdditionalDataMaster();
            } else {
                return getAdditionalDataRupay();
            }
        }
    }

    /**
     * The aid argument is ignored for magnetic-stripe cards, where the network comes from the card
     * number.
     */
    public String getNetworkType(String aid) {
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            return Utils.getNetworkTypeByCardNumber(mTransactionSession.cardNumber);
        } else {
            return Utils.getNetworkType(aid);
        }
    }

    /**
     * Nine zeros, one digit for mpos, the fixed "300356", then the merchant pincode left-padded
     * with zeros to ten; that makes 26 characters when the pincode pads to ten.
     */
    public String getAdditionalDataMaster() {
        String result = "000000000";
        result += mTransactionSession.mpos ? "9" : "0"; //MPOS ?  MPOS : Intergrated
        result += "30035" + "6";
        result += Utils.padLeftZeros(TerminalParameters.getInstance().getMerchantPincode(), 10);
        return result;
    }

    /**
     * The fixed positions are entry code, verification flag, four-digit code, POS condition,
     * verification method, two validation digits, a two-digit key, a nine-digit pincode and a
     * twenty-character address. Example for a chip card with online PIN: "4217123212", then "29",
     * pincode and address. It matches getAdditionalDataRupay except for "1712" and "29".
     */
    public String getAdditionalDataRupayForMatm() {
        String result = "";

        String execode = "4";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            execode = "8";
        }
        result += execode;

        String cvExeFlagCode = "0";

        if (mTransactionSession.isPinEntered && !mTransactionSession.isOfflinePin) { // T,F
            cvExeFlagCode = "2";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cvExeFlagCode = "1";
        }

        result += cvExeFlagCode;

        String mcc = "1712";
        result += mcc;

        String posConditionCode = "0"; // POS Condition Code

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            posConditionCode = "2";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            posConditionCode = "3";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            posConditionCode = "4";
        }

        result += posConditionCode;

        String cvExeMethodCode = "3";

        // Online PIN takes precedence. The second branch sets the same "3" as the initial value,
        // and only a transaction with none of the PIN, signature or bypass flags ends with "1".
        if (mTransactionSession.isPinEntered && !mTransactionSession.isOfflinePin) { // Online Pin
            cvExeMethodCode = "2";
        } else if (mTransactionSession.isOfflinePin || mTransactionSession.isSignature || mTransactionSession.isPinBypass) { // Offline Pin, signature or bypass
            cvExeMethodCode = "3";
        } else {
            cvExeMethodCode = "1";
        }

        result += cvExeMethodCode;

        String cardAuthenticationValidation = "0";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cardAuthenticationValidation = "1";
        }
        result += cardAuthenticationValidation;

        String cardValidityPeriodValidation = "0";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cardValidityPeriodValidation = "2";
        }
        result += cardValidityPeriodValidation;

        String addressValidationKey = "29";
        result += addressValidationKey;

        String pinCodeNumber = Utils.padLeftZeros(TerminalParameters.getInstance().getMerchantPincode(), 9);
        result += pinCodeNumber;

        String merchantAddress = Utils.padRightSpaces(TerminalParameters.getInstance().getMerchantAddress(), 20);
        result += merchantAddress;
        return result;
    }

    /**
     * Same layout as the micro-ATM variant, with "1112" as the four-digit code and "39" as the
     * key.
     */
    public String getAdditionalDataRupay() {
        String result = "";

        String execode = "4";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            execode = "8";
        }
        result += execode;

        String cvExeFlagCode = "0";

        if (mTransactionSession.isPinEntered && !mTransactionSession.isOfflinePin) { // T,F
            cvExeFlagCode = "2";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cvExeFlagCode = "1";
        }

        result += cvExeFlagCode;

        String mcc = "1112";
        result += mcc;

        String posConditionCode = "0"; // POS Condition Code

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) {
            posConditionCode = "2";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            posConditionCode = "3";
        } else if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            posConditionCode = "4";
        }

        result += posConditionCode;

        String cvExeMethodCode = "3";

        if (mTransactionSession.isPinEntered && !mTransactionSession.isOfflinePin) { // Online Pin
            cvExeMethodCode = "2";
        } else if (mTransactionSession.isOfflinePin || mTransactionSession.isSignature || mTransactionSession.isPinBypass) { // Offline Pin, signature or bypass
            cvExeMethodCode = "3";
        } else {
            cvExeMethodCode = "1";
        }

        result += cvExeMethodCode;

        String cardAuthenticationValidation = "0";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cardAuthenticationValidation = "1";
        }
        result += cardAuthenticationValidation;

        String cardValidityPeriodValidation = "0";

        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC) {
            cardValidityPeriodValidation = "2";
        }
        result += cardValidityPeriodValidation;

        String addressValidationKey = "39";
        result += addressValidationKey;

        String pinCodeNumber = Utils.padLeftZeros(TerminalParameters.getInstance().getMerchantPincode(), 9);
        result += pinCodeNumber;

        String merchantAddress = Utils.padRightSpaces(TerminalParameters.getInstance().getMerchantAddress(), 20);
        result += merchantAddress;

        return result;
    }



    /**
     * Fourteen characters. Fallback outranks card type in the third digit, and a missing PIN gives
     * the same "1" as an offline PIN. Example for mpos, chip, no fallback and online PIN:
     * "95000010002000".
     */
    public String getAdditionalPosData(){
        String data = (mTransactionSession.mpos ? "9" : "0");
        data += "5" +
                (mTransactionSession.isFallback ? "2" : ((mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_MAG) ? "1" : "0")) +
                "000" +
                (!mTransactionSession.isFallback ? "1" : "0") +
                "000" +
                (mTransactionSession.isPinEntered ? (mTransactionSession.isOfflinePin ? "1" : "2") : "1") +
                "000";
        return data;
    }



    /**
     * Merchant TCC, "2001" and S or P (P only for an online PIN). Then "2302" and hex characters 8
     * to 11 of tag 0x9F6E decoded as ASCII are added when that tag is present and the isBitSet
     * check fails, and "650212" always ends the string.
     */
    public String getTransactionCategoryCode() {
        String data = TerminalParameters.getInstance().getMerchantTcc();
        data += "2001";
        data += (mTransactionSession.isPinEntered ? (mTransactionSession.isOfflinePin ? "S" : "P") : "S");
        String iccData = getTagValue(0x9F6E);
        if (iccData != null && !iccData.isEmpty()) {
            boolean isApproved = Utils.isBitSet(iccData, 3, 8);
            if (!isApproved) {
                data += "2302";
                data += Utils.hexToAscii(iccData.substring(8, 12));
            }
        }
        data += "650212";
        return data;
    }

    /**
     * Only chip and contactless cards give a name: the tag 0x5F20 hex is decoded and one trailing
     * '/' removed, so "ABC/" gives "ABC". Magnetic-stripe cards and empty results give "".
     */
    public String getCardHolderName(){
        String holderName = "";
        if ((mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC)) {
            final String name = getTagValue(0x5F20);
            if (name != null && !name.isEmpty()) {
                holderName = Utils.hexToAscii(name);
                holderName = holderName.replaceAll("/$", "");
                if (!TextUtils.isEmpty(holderName)) {
                    return holderName;
                }
            }
        }
        return "";
    }

    /**
     * Decoded label with no trimming; "" for magnetic stripe or an empty tag.
     */
    public String getCardApplicationName(){
        String applicationName = "";
        if (mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_IC || mTransactionSession.cardType == RaltevikPaymentConstants.CARD_TYPE_PICC) {
            final String label = getTagValue(0x50);
            if (label != null && !label.isEmpty()) {
                applicationName = Utils.hexToAscii(label);
            }
        }
        return applicationName;
    }

}
