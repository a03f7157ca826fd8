package in.raltevik.payment.sdk;

import java.util.Locale;

/**
 * The request fields of CommonOnlineTransactionData, read from the EMV tags the reader reported for
 * the card. The IC data fields are the tags as BER-TLV hex, sent like the other encrypted fields: a
 * three-digit length, then the TLV, hex-encoded and encrypted through KeyManager.
 */
public class OnlineTransactionData extends CommonOnlineTransactionData {

    static final int[] IC_TAGS = {0x5F2A, 0x5F34, 0x82, 0x84, 0x95, 0x9A, 0x9C, 0x9F02, 0x9F03, 0x9F10,
            0x9F1A, 0x9F26, 0x9F27, 0x9F33, 0x9F34, 0x9F35, 0x9F36, 0x9F37};
    static final int[] REVERSAL_IC_TAGS = {0x95, 0x9F10, 0x9F26, 0x9F27, 0x9F36, 0x9F5B};
    static final int[] VOID_IC_TAGS = {0x95, 0x9F10, 0x9F36};

    public OnlineTransactionData(TransactionSession transactionSession) {
        mTransactionSession = transactionSession;
    }

    @Override
    public String getTagValue(int tag) {
        String value = mTransactionSession.tags.get(Integer.toHexString(tag).toUpperCase(Locale.ROOT));
        return value == null ? "" : value;
    }

    public String getEncryptedICData() {
        return getEncryptedTlv(IC_TAGS, "");
    }

    public String getEncryptedReversalICData() {
        return getEncryptedTlv(REVERSAL_IC_TAGS, "");
    }

    /**
     * scriptResults is the original transaction's issuer script results, sent as tag 9F5B.
     */
    public String getEncryptedVoidICData(String scriptResults) {
        return getEncryptedTlv(VOID_IC_TAGS, tlv("9F5B", scriptResults));
    }

    private String getEncryptedTlv(int[] tags, String extra) {
        StringBuilder icData = new StringBuilder();
        for (int tag : tags) {
            icData.append(tlv(Integer.toHexString(tag).toUpperCase(Locale.ROOT), getTagValue(tag)));
        }
        icData.append(extra);
        String icPlain = String.format("%03d", icData.length()) + icData;
        return Utils.bytes2HexString(KeyManager.getInstance().getEncryptedData(Utils.str2HexStr(icPlain)));
    }

    private static String tlv(String tag, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return tag + String.format("%02X", value.length() / 2) + value;
    }
}
