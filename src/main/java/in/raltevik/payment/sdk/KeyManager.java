package in.raltevik.payment.sdk;

import android.content.Context;

import com.vanstone.vm20sdk.api.CardReaderApi;
import com.vanstone.vm20sdk.api.PedApi;

import in.raltevik.payment.sdk.app.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The terminal's keys, held in the reader's key store. The TLK comes in plain, the TMK encrypted
 * under the TLK, the PEK and the DUKPT IPEK encrypted under the TMK; all are 16-byte 3DES keys (hex
 * here), and a check value is the start of 3DES(key, eight zero bytes). Card data is encrypted under
 * the DUKPT key of the current KSN.
 */
public class KeyManager {

    private static KeyManager instance;

    Context mContext;

    public static KeyManager getInstance() {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    public boolean loadTlk(byte[] tlk, byte[] kcv) {
        return PedApi.LoadKey_Api(PedApi.TLK, tlk, -1, kcv) == 0;
    }

    /**
     * tmk is encrypted under the TLK; kcv is the plain TMK's check value (its first bytes, in hex).
     */
    public boolean loadTmk(String tmk, String kcv) {
        return PedApi.LoadKey_Api(PedApi.TMK, Utils.hexString2Bytes(tmk), PedApi.TLK, Utils.hexString2Bytes(kcv)) == 0;
    }

    public boolean isTmkLoaded() {
        return PedApi.IsKeyLoaded_Api(PedApi.TMK);
    }

    /**
     * pek and ipek are encrypted under the TMK. ksn is the 6-hex key set id; the KSN starts as
     * "FFFF" + ksn + "0000000000".
     */
    public boolean loadIpek(String pek, String ksn, String ipek) {
        return PedApi.LoadKey_Api(PedApi.PEK, Utils.hexString2Bytes(pek), PedApi.TMK, null) == 0
                && PedApi.LoadDukpt_Api(Utils.hexString2Bytes(ipek), PedApi.TMK, Utils.hexString2Bytes("FFFF" + ksn + "0000000000")) == 0;
    }

    public boolean isIpekLoaded() {
        return PedApi.IsDukptLoaded_Api();
    }

    public void removeKeys() {
        PedApi.EraseKeys_Api();
    }

    /**
     * The key identification number the host encrypts the TMK for: the loaded TLK's check value.
     */
    public String getKin() {
        return Utils.bytes2HexString(PedApi.GetKcv_Api(PedApi.TLK));
    }

    /**
     * The current KSN in hex, or null without a DUKPT key.
     */
    public String getKsn() {
        byte[] ksn = PedApi.GetKsn_Api();
        return ksn == null ? null : Utils.bytes2HexString(ksn);
    }

    public void increaseKSN() {
        PedApi.IncreaseKsn_Api();
    }

    /**
     * hex is zero-padded to whole 8-byte blocks. Null without a DUKPT key.
     */
    public byte[] getEncryptedData(String hex) {
        return PedApi.DukptEncrypt_Api(Utils.padData(Utils.hexString2Bytes(hex)));
    }

    public byte[] getDecryptedData(String hex) {
        return PedApi.DukptDecrypt_Api(Utils.padData(Utils.hexString2Bytes(hex)));
    }

    /**
     * AID.json: a JSON array of objects whose "aid" is the application id in hex.
     */
    public void loadAidsFromFile() {
        try {
            JSONArray aids = new JSONArray(ConfigManager.INSTANCE.getConfig(mContext, ConfigManager.Types.INSTANCE.getAID()));
            CardReaderApi.ClearAid_Api();
            for (int i = 0; i < aids.length(); i++) {
                CardReaderApi.AddAid_Api(aids.getJSONObject(i).getString("aid"));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * CAPK.json: a JSON array of objects with "rid", "index", "modulus" and "exponent" in hex.
     */
    public void loadCapksFromFile() {
        try {
            JSONArray capks = new JSONArray(ConfigManager.INSTANCE.getConfig(mContext, ConfigManager.Types.INSTANCE.getCAPK()));
            CardReaderApi.ClearCapk_Api();
            for (int i = 0; i < capks.length(); i++) {
                JSONObject capk = capks.getJSONObject(i);
                CardReaderApi.AddCapk_Api(capk.getString("rid"), capk.getString("index"), capk.optString("modulus"), capk.optString("exponent"));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void loadCardParametersFromFile() {
        loadAidsFromFile();
        loadCapksFromFile();
    }
}
