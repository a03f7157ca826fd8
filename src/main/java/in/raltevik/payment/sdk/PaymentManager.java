package in.raltevik.payment.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.vanstone.vm20sdk.api.CardReaderApi;
import com.vanstone.vm20sdk.api.LcdApi;
import com.vanstone.vm20sdk.api.PedApi;
import com.vanstone.vm20sdk.api.SystemApi;

import in.raltevik.payment.sdk.utils.ChallengeClass;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

/**
 * CommonPaymentManager on the VM30 reader: it connects the reader, reads the presented card (PIN
 * when the card asks for one, the first GENERATE AC for chip and contactless cards), sends it
 * through doTransaction and, for chip and contactless cards, finishes with the host's answer:
 * completion, reversal or failure.
 */
public class PaymentManager extends CommonPaymentManager {

    static final long CARD_TIMEOUT_MS = 60 * 1000L;

    private static PaymentManager instance;

    /**
     * Set by stopCurrentEmvProcess; the failure reported when the wait for a card is cancelled.
     */
    private volatile String cancelReason;

    public static synchronized PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    public interface InitDevice {
        void onInit(int result);
    }

    public void init(Context context, SdkInitialize sdkInitialize) {
        try {
            mContext = context;
            TerminalParameters.getInstance().init(context);
            ChallengeClass.getInstance().init(context);
            PrinterManager.init(context);
            KeyManager.getInstance().mContext = context;
            sdkIntialized = true;
        } catch (Exception e) {
            Timber.e(e);
        }
        sdkInitialize.onResult(sdkIntialized);
    }

    /**
     * Connects the reader at the stored MAC address: 0 on success. A reader that holds no AIDs yet
     * gets the card parameters from the config files.
     */
    public void initDevice(boolean bluetoothEnabled, InitDevice initDevice) {
        String mac = TerminalParameters.getInstance().getMacAddress();
        int result = bluetoothEnabled && !TextUtils.isEmpty(mac) ? SystemApi.Connect_Api(mac) : -1;
        if (result == 0 && CardReaderApi.AidCount_Api() == 0) {
            KeyManager.getInstance().loadCardParametersFromFile();
        }
        initDevice.onInit(result);
    }

    public void setMacAddress(String macAddress) {
        TerminalParameters.getInstance().setMacAddress(macAddress);
    }

    public void setTransactionType(int type) {
        transactionType = type;
    }

    /**
     * amount and tip are in minor units. The reader waits for a card on a worker thread; the
     * listener hears of each step.
     */
    public void startTransaction(long amount, long tip, String mobileNumber, Activity activity,
                                 TransactionListener transactionListener, boolean isFallback) {
        mTransactionListener = transactionListener;
        currentActivity = activity;
        // Each transaction gets its own KSN, so its STAN and data key are its own.
        KeyManager.getInstance().increaseKSN();
        TransactionSession session = new TransactionSession();
        session.amount = amount;
        session.otherAmount = tip;
        session.mobileNumber = mobileNumber;
        session.isFallback = isFallback;
        session.transactionType = transactionType;
        session.device_serial_no = getDeviceSerialNumber(3);
        session.ksn = KeyManager.getInstance().getKsn();
        transactionSession = session;
        cancelReason = null;
        new Thread(() -> readCard(session)).start();
    }

    public void stopCurrentEmvProcess(String reason) {
        cancelReason = reason;
        CardReaderApi.Cancel_Api();
    }

    public String getLoginDeviceNumber(int deviceSerialNoSource, String defaultNumber) {
        String serial = getDeviceSerialNumber(deviceSerialNoSource);
        return TextUtils.isEmpty(serial) ? defaultNumber : serial;
    }

    private void readCard(TransactionSession session) {
        CardReaderApi.Card card;
        try {
            LcdApi.ScrCls_Api();
            LcdApi.ScrDisp_Api(0, 0, String.format(Locale.ROOT, "Amount %d.%02d", session.amount / 100, session.amount % 100), 8);
            LcdApi.ScrDisp_Api(1, 0, session.isFallback ? "Swipe card" : "Insert, swipe or tap card", 8);
            mTransactionListener.onCancelTransactionButtonEnable(true);
            card = CardReaderApi.WaitCard_Api(CARD_TIMEOUT_MS);
        } catch (InterruptedException e) {
            return;
        }
        // A newer transaction has taken the reader over.
        if (session != transactionSession) {
            return;
        }
        if (card == null) {
            mTransactionListener.onTransactionFailure(cancelReason != null ? cancelReason : "Card not detected", "");
            return;
        }
        try {
            processCard(card, session);
        } catch (Exception e) {
            Timber.e(e);
            mTransactionListener.onTransactionFailure("Card read error", "");
        }
    }

    private void processCard(CardReaderApi.Card card, TransactionSession session) throws InterruptedException {
        mTransactionListener.onCancelTransactionButtonEnable(false);
        cardType = (byte) card.type;
        session.cardType = card.type;
        session.cardNumber = card.pan;
        session.expiryDate = card.expiry;
        session.track1 = card.track1;
        session.track2 = card.track2;
        if (card.track2 != null) {
            int separator = card.track2.indexOf('=');
            session.serviceCodeCondition = card.track2.substring(separator + 5, separator + 8);
        }
        session.tags.putAll(card.tags);
        session.cardSequenceNumber = card.tags.get("5F34");
        LcdApi.ScrDisp_Api(1, 0, "Processing...", 8);
        mTransactionListener.onCardDetected(card.type, Utils.getNetworkTypeByCardNumber(card.pan), "", card.pan.substring(card.pan.length() - 4));

        if (!KeyManager.getInstance().isIpekLoaded()) {
            requireKeyExchange();
            return;
        }
        // Void: the card picks out today's transactions, and the one chosen is voided.
        if (transactionType == RaltevikPaymentConstants.VOID) {
            getTodayTransactions();
            return;
        }

        int cvm = CardReaderApi.GetCvm_Api(card);
        if (cvm == CardReaderApi.CVM_ONLINE_PIN) {
            LcdApi.ScrDisp_Api(1, 0, "Enter PIN", 8);
            mTransactionListener.onRequestInputPIN();
            session.pinBlockData = PedApi.GetPinBlock_Api(card.pan);
            session.isPinEntered = session.pinBlockData != null;
            session.isPinBypass = !session.isPinEntered;
            mTransactionListener.dismissPinpad();
            LcdApi.ScrDisp_Api(1, 0, "Processing...", 8);
        }
        session.isSignature = cvm == CardReaderApi.CVM_SIGNATURE;

        if (card.type != CardReaderApi.MAGSTRIPE) {
            HashMap<String, String> tags = CardReaderApi.GenAc1_Api(card, session.amount, session.otherAmount,
                    emvTransactionType(), cvm, session.isPinEntered);
            if (tags == null) {
                mTransactionListener.onTransactionFailure("Card not supported", "");
                return;
            }
            session.tags.putAll(tags);
            session.tvr = tags.get("95");
            session.tsi = tags.get("9B");
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);
        doTransaction(countDownLatch);
        countDownLatch.await();

        if ("Key Exchange Required".equals(session.responseDescription)) {
            requireKeyExchange();
        } else if (card.type != CardReaderApi.MAGSTRIPE) {
            completeChipTransaction(card, session);
        } else if (!session.isHostApproved && session.responseCode == null
                && ("Gateway Timeout".equals(session.responseDescription) || "Transaction Failed".equals(session.responseDescription))) {
            // callSendApiWithLoc only records these for a 504, an unreadable decline or another
            // unanswered send.
            mTransactionListener.onTransactionFailure(session.responseDescription, session.transactionId != null ? session.transactionId : "");
        }
    }

    /**
     * callSendApiWithLoc reports magstripe results itself, but for a 504 or another unanswered send;
     * chip and contactless cards end here.
     */
    private void completeChipTransaction(CardReaderApi.Card card, TransactionSession session) {
        if (session.isHostApproved) {
            if (card.type == CardReaderApi.CHIP) {
                HashMap<String, String> tags = CardReaderApi.GenAc2_Api(card,
                        session.responseCode != null ? session.responseCode : "00", session.issuerScripts);
                session.tags.putAll(tags);
                session.tsi = tags.get("9B");
                if (tags.containsKey("9F5B")) {
                    session.scriptResults = Utils.hexString2Bytes(tags.get("9F5B"));
                }
                // The card declined what the host approved: reversed with the session's "E1".
                if (!"40".equals(tags.get("9F27"))) {
                    doReversal();
                    return;
                }
            }
            session.tc = session.tags.get("9F26");
            doComplete(3, false);
        } else if (session.responseCode == null && session.transactionId == null) {
            // No answer from the host: whatever it did is reversed.
            session.reversalResponseCode = "68";
            doReversal();
        } else {
            mTransactionListener.onTransactionFailure(
                    TextUtils.isEmpty(session.responseDescription) ? "Transaction Declined" : session.responseDescription,
                    session.transactionId != null ? session.transactionId : "");
        }
    }

    private void requireKeyExchange() {
        TerminalParameters.getInstance().setKeyExchangeCompleted(false);
        mTransactionListener.keyExchangeRequired();
    }

    /**
     * EMV transaction type (9C) of the static transaction type.
     */
    private static String emvTransactionType() {
        switch (transactionType) {
            case RaltevikPaymentConstants.CASH_AT_POS:
            case RaltevikPaymentConstants.MICROATM:
                return "01";
            case RaltevikPaymentConstants.PURCHASE_WITH_CASHBACK:
                return "09";
            case RaltevikPaymentConstants.REFUND:
                return "20";
            case RaltevikPaymentConstants.BALANCE_ENQUIRY:
                return "31";
            default:
                return "00";
        }
    }
}
