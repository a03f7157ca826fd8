// Stand-in for the VM30 card reader SDK (com.vanstone.vm20sdk), not the vendor's code: the card slots
// and the EMV kernel. Whoever runs the program presents the card (presentCard); the reader never picks
// one. A chip or contactless card answers with the tags it was presented with plus the terminal's
// tags and a cryptogram: the first 8 bytes of SHA-256 over the values of 9F02 9F03 95 9A 9C 9F37 9F36
// 8A (in that order, "" when absent) followed by the PAN.
package com.vanstone.vm20sdk.api;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CardReaderApi {

    public static final int MAGSTRIPE = 0;
    public static final int CHIP = 1;
    public static final int CONTACTLESS = 2;

    /** Cardholder verification methods, coded as in an EMV CVM list. */
    public static final int CVM_ONLINE_PIN = 0x02;
    public static final int CVM_SIGNATURE = 0x1E;
    public static final int CVM_NONE = 0x1F;

    /**
     * A card as the reader reads it. Tags are upper-case hex tag names with hex values.
     */
    public static class Card {
        public final int type;
        public final String pan;
        public final String expiry;
        public final String track1;
        public final String track2;
        public final HashMap<String, String> tags = new HashMap<>();
        final HashMap<String, String> acData = new HashMap<>();
        final String pin;
        int atc;

        Card(int type, String pan, String expiry, String track1, String track2, Map<String, String> cardTags, String pin) {
            this.type = type;
            this.pan = pan;
            this.expiry = expiry;
            this.track1 = track1;
            this.track2 = track2;
            this.pin = pin;
            if (type != MAGSTRIPE) {
                tags.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
                tags.put("5F24", expiry + "31");
                if (track2 != null) {
                    String t2 = track2.replace('=', 'D');
                    tags.put("57", t2.length() % 2 == 0 ? t2 : t2 + "F");
                }
            }
            if (cardTags != null) {
                for (Map.Entry<String, String> tag : cardTags.entrySet()) {
                    tags.put(tag.getKey().toUpperCase(Locale.ROOT), tag.getValue().toUpperCase(Locale.ROOT));
                }
            }
            atc = tags.containsKey("9F36") ? Integer.parseInt(tags.get("9F36"), 16) : 0;
        }
    }

    private static Card presented;
    private static Card current;
    private static int waitId;
    private static final List<String> aids = new ArrayList<>();
    private static final Map<String, String> capks = new HashMap<>();

    /**
     * Called by a run or a test, never by the app: a card is swiped, inserted or tapped. pan and
     * expiry (YYMM) are the card's; track2 is "PAN=YYMM" + service code + discretionary data; tags are
     * the chip's own data (e.g. 4F, 50, 5F20, 5F34, 82, 8E, 9F10, 9F36); pin is what the cardholder
     * keys in when asked, null for none.
     */
    public static synchronized void presentCard(int type, String pan, String expiry, String track1, String track2,
                                                Map<String, String> tags, String pin) {
        presented = new Card(type, pan, expiry, track1, track2, tags, pin);
        CardReaderApi.class.notifyAll();
    }

    /**
     * Waits up to timeoutMs for a card and takes it. Null on timeout, on Cancel_Api, when a later wait
     * starts, or when no reader is connected.
     */
    public static synchronized Card WaitCard_Api(long timeoutMs) throws InterruptedException {
        int id = ++waitId;
        long end = System.currentTimeMillis() + timeoutMs;
        while (SystemApi.isConnected() && presented == null && id == waitId && System.currentTimeMillis() < end) {
            CardReaderApi.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (presented == null || id != waitId || !SystemApi.isConnected()) {
            return null;
        }
        current = presented;
        presented = null;
        return current;
    }

    public static synchronized void Cancel_Api() {
        waitId++;
        CardReaderApi.class.notifyAll();
    }

    static synchronized String keyedPin() {
        return current == null ? null : current.pin;
    }

    /**
     * The method the card asks for: a magstripe card asks for a PIN when the third digit of its
     * service code is 0, 3, 5 or 6 and for a signature otherwise; a chip card by the first rule of its
     * CVM list (8E) that the reader supports.
     */
    public static int GetCvm_Api(Card card) {
        if (card.type == MAGSTRIPE) {
            char pinDigit = card.track2.charAt(card.track2.indexOf('=') + 7);
            return "0356".indexOf(pinDigit) >= 0 ? CVM_ONLINE_PIN : CVM_SIGNATURE;
        }
        String list = card.tags.get("8E");
        for (int i = 16; list != null && i + 4 <= list.length(); i += 4) {
            int method = Integer.parseInt(list.substring(i, i + 2), 16) & 0x3F;
            if (method == CVM_ONLINE_PIN || method == CVM_SIGNATURE || method == CVM_NONE) {
                return method;
            }
        }
        return CVM_NONE;
    }

    public static synchronized void ClearAid_Api() {
        aids.clear();
    }

    public static synchronized void AddAid_Api(String aid) {
        aids.add(aid.toUpperCase(Locale.ROOT));
    }

    public static synchronized int AidCount_Api() {
        return aids.size();
    }

    public static synchronized void ClearCapk_Api() {
        capks.clear();
    }

    public static synchronized void AddCapk_Api(String rid, String index, String modulus, String exponent) {
        capks.put((rid + index).toUpperCase(Locale.ROOT), modulus + ":" + exponent);
    }

    /**
     * First GENERATE AC: selects the card's application among the loaded AIDs, adds the terminal's
     * data and gets an ARQC. type9C is the EMV transaction type; cvm the method asked for and
     * pinEntered whether a PIN was keyed in. Null when no loaded AID matches the card.
     */
    public static synchronized HashMap<String, String> GenAc1_Api(Card card, long amount, long otherAmount,
                                                                  String type9C, int cvm, boolean pinEntered) {
        String aid = card.tags.containsKey("4F") ? card.tags.get("4F") : card.tags.get("84");
        String selected = null;
        for (String loaded : aids) {
            if (aid != null && aid.startsWith(loaded)) {
                selected = loaded;
            }
        }
        if (selected == null) {
            return null;
        }
        byte[] tvr = new byte[5];
        if (card.tags.containsKey("8F") && !capks.containsKey(aid.substring(0, 10) + card.tags.get("8F"))) {
            tvr[0] |= (byte) 0x80;
        }
        if (cvm == CVM_ONLINE_PIN) {
            tvr[2] |= pinEntered ? 0x04 : 0x08;
        }
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        Date now = new Date();
        HashMap<String, String> t = new HashMap<>();
        t.put("9F06", selected);
        t.put("9F02", String.format(Locale.ROOT, "%012d", amount));
        t.put("9F03", String.format(Locale.ROOT, "%012d", otherAmount));
        t.put("9A", new SimpleDateFormat("yyMMdd", Locale.ROOT).format(now));
        t.put("9F21", new SimpleDateFormat("HHmmss", Locale.ROOT).format(now));
        t.put("9C", type9C);
        t.put("5F2A", "0356");
        t.put("9F1A", "0356");
        t.put("9F33", "E0F8C8");
        t.put("9F35", "22");
        t.put("9F37", hex(un));
        t.put("95", hex(tvr));
        t.put("9B", "E800");
        t.put("9F34", String.format(Locale.ROOT, "%02X0300", cvm == CVM_ONLINE_PIN && !pinEntered ? 0x3F : cvm));
        t.put("9F36", String.format(Locale.ROOT, "%04X", ++card.atc));
        t.put("9F27", "80");
        card.acData.clear();
        card.acData.putAll(t);
        t.put("9F26", cryptogram(card.pan, card.acData));
        return t;
    }

    /**
     * Second GENERATE AC with the host's answer: the card runs the issuer scripts (71/72 templates) it
     * was sent, then gives a TC when the host approved (arc "00"), else an AAC. Script results go in
     * 9F5B (0x20 = done, then each script's 9F18 id).
     */
    public static synchronized HashMap<String, String> GenAc2_Api(Card card, String arc, String issuerScripts) {
        HashMap<String, String> t = new HashMap<>();
        StringBuilder results = new StringBuilder();
        for (String[] template : tlv(issuerScripts)) {
            if (template[0].equals("71") || template[0].equals("72")) {
                String id = "00000000";
                for (String[] tag : tlv(template[1])) {
                    if (tag[0].equals("9F18")) {
                        id = tag[1];
                    }
                }
                results.append("20").append(id);
            }
        }
        if (results.length() > 0) {
            t.put("9F5B", results.toString());
        }
        t.put("9B", results.length() > 0 ? "EC00" : "E800");
        t.put("8A", arc == null ? "" : hex(arc.getBytes()));
        t.put("9F27", "00".equals(arc) ? "40" : "00");
        card.acData.put("8A", t.get("8A"));
        t.put("9F26", cryptogram(card.pan, card.acData));
        return t;
    }

    private static List<String[]> tlv(String hex) {
        List<String[]> list = new ArrayList<>();
        int i = 0;
        while (hex != null && i + 4 <= hex.length()) {
            int tagLength = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = hex.substring(i, i + tagLength);
            i += tagLength;
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (length == 0x81) {
                length = Integer.parseInt(hex.substring(i, i + 2), 16);
                i += 2;
            }
            if (i + 2 * length > hex.length()) {
                break;
            }
            list.add(new String[]{tag, hex.substring(i, i + 2 * length)});
            i += 2 * length;
        }
        return list;
    }

    private static String cryptogram(String pan, Map<String, String> t) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String tag : new String[]{"9F02", "9F03", "95", "9A", "9C", "9F37", "9F36", "8A"}) {
                sha.update(t.getOrDefault(tag, "").getBytes());
            }
            sha.update(pan.getBytes());
            return hex(sha.digest()).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
