// Stand-in for the VM30 card reader SDK (com.vanstone.vm20sdk), not the vendor's code: the reader's
// PIN pad and key store. Keys are double-length 3DES keys (16 bytes, used as K1 K2 K1) in ECB mode.
// The data key is a DUKPT-style one: for each KSN, session key = 3DES_IPEK(R) || 3DES_IPEK(R xor FF..FF),
// where R is the right 8 bytes of the 10-byte KSN; its counter is the KSN's last 3 bytes.
package com.vanstone.vm20sdk.api;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PedApi {

    public static final int TLK = 0;
    public static final int TMK = 1;
    public static final int PEK = 2;

    private static final byte[][] keys = new byte[3][];
    private static byte[] ipek;
    private static byte[] ksn;

    /**
     * Stores key in slot. With underSlot >= 0 the key arrives encrypted under that slot's key. When kcv
     * is given it must match the start of the key's check value. 0 on success, -1 wrong check value,
     * -2 no key under underSlot, -3 not a 16-byte key.
     */
    public static synchronized int LoadKey_Api(int slot, byte[] key, int underSlot, byte[] kcv) {
        byte[] plain = unwrap(key, underSlot);
        if (plain == null) {
            return -2;
        }
        if (plain.length != 16) {
            return -3;
        }
        if (kcv != null && (kcv.length == 0 || kcv.length > 8
                || !Arrays.equals(Arrays.copyOf(kcv(plain), kcv.length), kcv))) {
            return -1;
        }
        keys[slot] = plain;
        return 0;
    }

    /**
     * Stores the DUKPT initial key (encrypted under underSlot's key) and its 10-byte KSN.
     */
    public static synchronized int LoadDukpt_Api(byte[] key, int underSlot, byte[] initialKsn) {
        byte[] plain = unwrap(key, underSlot);
        if (plain == null) {
            return -2;
        }
        if (plain.length != 16 || initialKsn.length != 10) {
            return -3;
        }
        ipek = plain;
        ksn = initialKsn.clone();
        return 0;
    }

    public static synchronized boolean IsKeyLoaded_Api(int slot) {
        return keys[slot] != null;
    }

    public static synchronized boolean IsDukptLoaded_Api() {
        return ipek != null;
    }

    /**
     * The 3-byte check value of slot's key (3DES of eight zero bytes), or null when the slot is empty.
     */
    public static synchronized byte[] GetKcv_Api(int slot) {
        return keys[slot] == null ? null : Arrays.copyOf(kcv(keys[slot]), 3);
    }

    public static synchronized void EraseKeys_Api() {
        Arrays.fill(keys, null);
        ipek = null;
        ksn = null;
    }

    public static synchronized byte[] GetKsn_Api() {
        return ksn == null ? null : ksn.clone();
    }

    public static synchronized int IncreaseKsn_Api() {
        if (ksn == null) {
            return -1;
        }
        for (int i = ksn.length - 1; i >= ksn.length - 3; i--) {
            if (++ksn[i] != 0) {
                break;
            }
        }
        return 0;
    }

    /**
     * 3DES ECB under the current KSN's session key; data must be whole 8-byte blocks. Null without a
     * DUKPT key.
     */
    public static synchronized byte[] DukptEncrypt_Api(byte[] data) {
        return ipek == null ? null : tdes(sessionKey(), data, Cipher.ENCRYPT_MODE);
    }

    public static synchronized byte[] DukptDecrypt_Api(byte[] data) {
        return ipek == null ? null : tdes(sessionKey(), data, Cipher.DECRYPT_MODE);
    }

    /**
     * The PIN the cardholder keys in on the pad, as an ISO 9564 format 0 block with pan, encrypted
     * under the PEK. Null when no PIN is keyed in (the presented card carries none) or no PEK is
     * loaded.
     */
    public static synchronized byte[] GetPinBlock_Api(String pan) {
        String pin = CardReaderApi.keyedPin();
        if (pin == null || pin.isEmpty() || keys[PEK] == null) {
            return null;
        }
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
        String digits = pan.substring(0, pan.length() - 1);
        String panField = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] block = hex(pinField.substring(0, 16));
        byte[] panBlock = hex(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return tdes(keys[PEK], block, Cipher.ENCRYPT_MODE);
    }

    private static byte[] unwrap(byte[] key, int underSlot) {
        if (underSlot < 0) {
            return key.clone();
        }
        if (keys[underSlot] == null || key.length % 8 != 0) {
            return null;
        }
        return tdes(keys[underSlot], key, Cipher.DECRYPT_MODE);
    }

    private static byte[] kcv(byte[] key) {
        return tdes(key, new byte[8], Cipher.ENCRYPT_MODE);
    }

    private static byte[] sessionKey() {
        byte[] right = Arrays.copyOfRange(ksn, 2, 10);
        byte[] left = tdes(ipek, right, Cipher.ENCRYPT_MODE);
        for (int i = 0; i < right.length; i++) {
            right[i] ^= (byte) 0xFF;
        }
        byte[] key = Arrays.copyOf(left, 16);
        System.arraycopy(tdes(ipek, right, Cipher.ENCRYPT_MODE), 0, key, 8, 8);
        return key;
    }

    static byte[] tdes(byte[] key, byte[] data, int mode) {
        try {
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
