/*
 * Sets up a terminal's keys through a chain of asynchronous server calls: fetch and load a TMK,
 * acknowledge it, fetch and load the DUKPT keys, acknowledge those, then report success. Each step
 * starts the next only from inside its own success callback, so the order TMK, TMK ack, DUKPT,
 * DUKPT ack is fixed, and a step whose key KeyManager already reports as loaded is skipped. Every
 * request carries the device serial number, IMEI and TID, together with the authorization string
 * kept from the constructor. Each path through the chain ends in exactly one listener call, either
 * onSuccess or onFailure with a message.
 */
package in.raltevik.payment.sdk;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeyExchange {

    /**
     * Receives the single outcome of the chain; it must be non-null, because every step calls it
     * without a check.
     */
    KeyExchangeListener mKeyExchangeListener;

    /**
     * Passed unchanged as the first argument of each ApiClient call.
     */
    String authorization;

    public KeyExchange(String authorization, KeyExchangeListener keyExchangeListener) {
        this.mKeyExchangeListener = keyExchangeListener;
        this.authorization = authorization;
    }

    /**
     * Entry point of the chain. If KeyManager already holds a TMK it goes straight to getDukpt;
     * otherwise it requests one, and this is the only request that also sends the KIN from
     * KeyManager.
     */
    public void getTmk() {

        if (!KeyManager.getInstance().isTmkLoaded()) { //tmk not loaded then get tmk and load tmk

            ApiRequest request = new ApiRequest();

            request.device_serial_no = PaymentManager.getInstance().getDeviceSerialNumber(3);

            // A serial reported as "empty", in any letter case, ends the chain with a hardware
            // message before any network request is made.
            if (request.device_serial_no.equalsIgnoreCase("empty")) {
                mKeyExchangeListener.onFailure("hardware malfunction please restart device");
                return;
            }

            request.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);

            request.kin = KeyManager.getInstance().getKin();
            request.tid = TerminalParameters.getInstance().getTid();

            ApiClient.getInstance().getTmk(this.authorization, request, new Callback<ApiResponse>() {


                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    String message;
                    if (response.code() == 200) {

                        // A 200 reply must carry DE98. loadTmk parses it, and only a successful
                        // load moves on to the acknowledgement; a failed load or a missing DE98
                        // each produce their own failure text.
                        if (apiResponse.iso_data.DE98 != null) {
                            if (loadTmk(apiResponse.iso_data.DE98)) {
                                //success
                                //after tmk, call tmk ack
                                getTmkAck();
                            } else {
                                mKeyExchangeListener.onFailure("Loading TMK Failed");
                            }
                        } else {
                            mKeyExchangeListener.onFailure("No TMK Data");
                        }

                    } else {

                        // For a 422 reply the error body is parsed as JSON and its "message" is
                        // used when present. If the body cannot be read or parsed, the default
                        // "TMK Failed" is kept. Any other non-200 code gets the default text
                        // alone.
                        if (response.code() == 422) {

                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                message = "TMK Failed";

                                if (jObjError.has("message")) {
                                    message = jObjError.getString("message");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                message = "TMK Failed";

                            }

                            mKeyExchangeListener.onFailure(message);

                        } else {

                            mKeyExchangeListener.onFailure("TMK Failed");

                        }
                    }

                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    // Transport errors pass the throwable's localized message straight to the
                    // listener.
                    mKeyExchangeListener.onFailure(t.getLocalizedMessage());
                }
            });
        } else {
            //tmk is already loaded then call get dukpt
            getDukpt();
        }
    }

    /**
     * Tells the server the TMK was loaded. Only a 200 reply continues to getDukpt; 422 and other
     * codes are handled as in getTmk, with "TMK Ack Failed" as the fallback text.
     */
    public void getTmkAck() {

        ApiRequest request = new ApiRequest();

        request.device_serial_no = PaymentManager.getInstance().getDeviceSerialNumber(3);

        if (request.device_serial_no.equalsIgnoreCase("empty")) {
            mKeyExchangeListener.onFailure("hardware malfunction please restart device");
            return;
        }

        request.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);

        request.tid = TerminalParameters.getInstance().getTid();

        ApiClient.getInstance().getTmkAck(this.authorization, request, new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                String message;
                if (response.code() == 200) {
                    //success
                    //call get dukpt
                    getDukpt();
                } else {

                    if (response.code() == 422) {

                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            message = "TMK Ack Failed";

                            if (jObjError.has("message")) {
                                message = jObjError.getString("message");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            message = "TMK Ack Failed";

                        }

                        mKeyExchangeListener.onFailure(message);

                    } else {

                        mKeyExchangeListener.onFailure("TMK Ack Failed");

                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                mKeyExchangeListener.onFailure(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Cuts the TMK and its check value out of DE98 at fixed offsets. Characters 2 to 33 (32
     * characters) are the key, 34 and 35 are skipped, and everything from 36 on is the check
     * value. For a 42-character DE98, tmk is characters 2..33 and the check value is the last 6
     * characters. A DE98 shorter than 36 characters makes substring throw
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    public boolean loadTmk(String de98) {

        String tmk = de98.substring(2, 34); //32
        String checkdigit = de98.substring(36, de98.length());
        return KeyManager.getInstance().loadTmk(tmk, checkdigit);
    }

    /**
     * If an IPEK is already loaded it reports success at once without a request. Otherwise it
     * fetches the DUKPT data and loads it through loadPekAndKsn before the acknowledgement.
     */
    public void getDukpt() {

        if (!KeyManager.getInstance().isIpekLoaded()) { //ipek not loaded then get and load ipek and ksn

            ApiRequest request = new ApiRequest();

            request.device_serial_no = PaymentManager.getInstance().getDeviceSerialNumber(3);

            request.tid = TerminalParameters.getInstance().getTid();

            // Same serial guard as the TMK steps; the TID set just above is discarded along with
            // the request.
            if (request.device_serial_no.equalsIgnoreCase("empty")) {
                mKeyExchangeListener.onFailure("hardware malfunction please restart device");
                return;
            }

            request.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);

            ApiClient.getInstance().getDukpt(this.authorization, request, new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();
                    String message;
                    if (response.code() == 200) {

                        // A missing DE98 and a rejected load each end the chain with their own
                        // message, and only a successful load leads to getDukptAck.
                        if (apiResponse.iso_data.DE98 != null) {
                            if (loadPekAndKsn(apiResponse.iso_data.DE98)) {
                                //success
                                //after dukpt, call dukpt ack
                                getDukptAck();
                            } else {
                                mKeyExchangeListener.onFailure("Loading IPEK Failed");
                            }
                        } else {
                            mKeyExchangeListener.onFailure("No DUKPT Data");
                        }

                    } else {

                        // Same 422 handling as in getTmk, with "Dukpt Failed" as the fallback when
                        // the error body has no readable "message".
                        if (response.code() == 422) {

                            try {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                message = "Dukpt Failed";

                                if (jObjError.has("message")) {
                                    message = jObjError.getString("message");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                message = "Dukpt Failed";

                            }

                            mKeyExchangeListener.onFailure(message);

                        } else {

                            mKeyExchangeListener.onFailure("Dukpt Failed");

                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    mKeyExchangeListener.onFailure(t.getLocalizedMessage());
                }

            });


        } else {
            //ipek is already loaded then report success
            mKeyExchangeListener.onSuccess();
        }

    }

    /**
     * Last step of the chain. Apart from the already-loaded IPEK shortcut in getDukpt, a 200 reply
     * here is the only path that calls onSuccess.
     */
    public void getDukptAck() {
        ApiRequest request = new ApiRequest();

        request.device_serial_no = PaymentManager.getInstance().getDeviceSerialNumber(3);

        request.tid = TerminalParameters.getInstance().getTid();

        if (request.device_serial_no.equalsIgnoreCase("empty")) {
            mKeyExchangeListener.onFailure("hardware malfunction please restart device");
            return;
        }

        request.imei_number = TerminalUtils.getImeiNumber(KeyManager.getInstance().mContext);

        ApiClient.getInstance().getDukptAck(this.authorization, request, new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                String message;
                if (response.code() == 200) {
                    //success
                    mKeyExchangeListener.onSuccess();
                } else {

                    // Non-200 replies follow the same 422 pattern, falling back to "Dukpt Ack
                    // Failed".
                    if (response.code() == 422) {

                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            message = "Dukpt Ack Failed";

                            if (jObjError.has("message")) {
                                message = jObjError.getString("message");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            message = "Dukpt Ack Failed";

                        }

                        mKeyExchangeListener.onFailure(message);

                    } else {

                        mKeyExchangeListener.onFailure("Dukpt Ack Failed");

                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                mKeyExchangeListener.onFailure(t.getLocalizedMessage());
            }

        });


    }

    /**
     * Splits DE98 at fixed offsets. pek is characters 2 to 33 (32), ksn is 36 to 41 (6), and ipek
     * is everything from 44 on, upper-cased; characters 0 to 1, 34 to 35 and 42 to 43 are dropped.
     * For example, a 76-character DE98 gives a 32-character ipek. At least 44 characters are
     * needed, or substring throws. The three parts go to KeyManager.loadIpek in that order, and
     * its result decides whether getDukptAck runs.
     */
    public boolean loadPekAndKsn(String de98) {

        String pek = de98.substring(2, 34); //32
        String ksn = de98.substring(36, 42); //6

        String ipek = de98.substring(44, de98.length()).toUpperCase();
        return KeyManager.getInstance().loadIpek(pek, ksn, ipek);
    }

}
