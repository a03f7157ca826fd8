/*
 * Runs a two-step key exchange with the payment server. startAepsKeyExchange sends an RSA public
 * key and the terminal id, decrypts the returned encrypteddata with the private key held in
 * TerminalParameters, and stores the result as the secret key. AEPSKeyExchangeAck then sends the
 * terminal id back to confirm. Both requests go through ApiClient with the same authorization
 * value and finish later in Retrofit callbacks. onSuccess is called only after a 200 ack, and
 * every other response or network failure shown here ends in onFailure.
 */
package in.raltevik.payment.sdk.aeps;

import in.raltevik.payment.sdk.ApiClient;
import in.raltevik.payment.sdk.ApiRequest;
import in.raltevik.payment.sdk.ApiResponse;
import in.raltevik.payment.sdk.KeyExchangeListener;
import in.raltevik.payment.sdk.TerminalParameters;
import in.raltevik.payment.sdk.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class AepsKeyExchange {

    String authorization;
    /**
     * Results arrive only through this listener, so startAepsKeyExchange returns before any
     * outcome is known.
     */
    KeyExchangeListener mKeyExchangeListener;

    public AepsKeyExchange(String authorization,KeyExchangeListener keyExchangeListener) {
        this.mKeyExchangeListener=keyExchangeListener;
        this.authorization=authorization;
    }


    public void startAepsKeyExchange() {

        String publicKey = Tools.getRsaKeys();
        System.out.println("PUBLIC_KEY_: " + publicKey);

        ApiRequest request = new ApiRequest();
        request.publickey=publicKey;
        request.tid = TerminalParameters.getInstance().getTid();

        Callback<ApiResponse> callback   = new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (response.code() == 200) {

                    Timber.tag("startAepsKeyExchange").d("Response_Success : %s", response.code());

                    // An empty or missing payload counts as a failure, and no ack is sent for it.
                    if (response.body() != null && response.body().encrypteddata != null && !response.body().encrypteddata.isEmpty()) {
                        // The secret key is written to the shared TerminalParameters before the
                        // ack is sent. If the ack later fails, the new key stays stored while the
                        // listener still gets onFailure.
                        String secretCode = Tools.decryptRSA(response.body().encrypteddata, TerminalParameters.getInstance().getRSAPrivateKey());
                        TerminalParameters.getInstance().setSecretKey(secretCode);

                        AEPSKeyExchangeAck(authorization);
                    }
                    else {
                        mKeyExchangeListener.onFailure("Key exchange failed");
                    }

                } else if(response.code() == 422 ){
                    Timber.tag("startAepsKeyExchange").d("Response_Failed 422: %s", response.code());
                    // The 422 branch reports the server's error body text, and the "" +
                    // concatenation turns a null message into the string null instead of passing
                    // null on.
                    mKeyExchangeListener.onFailure("" + Utils.getErrorMessage(response.errorBody()));
                }
                else {
                    Timber.tag("startAepsKeyExchange").d("Response_Failed : %s", response.code());
                    mKeyExchangeListener.onFailure("Key exchange failed!");
                }

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                Timber.tag("startAepsKeyExchange").d("Response_Failed : %s", t.getMessage());
                // Throwable.getMessage can be null, which reaches the listener as the text null.
                mKeyExchangeListener.onFailure("" + t.getMessage());


            }
        };

        ApiClient.getInstance().aepsKeyExchange(request, callback,authorization);


    }


    /**
     * Sends only the terminal id. It uses its authorization parameter rather than the field, so a
     * caller invoking it directly must pass that value itself.
     */
    public void AEPSKeyExchangeAck(String authorization) {

        System.out.println("AEPSKeyExchangeAck-init");

        ApiRequest request = new ApiRequest();
        request.tid = TerminalParameters.getInstance().getTid();
        System.out.println("ACK-TID:" + TerminalParameters.getInstance().getTid());

        Callback<ApiResponse> callback = new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                // Only status 200 counts as acknowledged, and the response body is not read.
                if (response.code() == 200) {

                    Timber.tag("AepsKeyExchangeACK").d("Response_Success : %s", response.code());
                    mKeyExchangeListener.onSuccess();
                }
                else {
                    Timber.tag("AepsKeyExchangeACK").d("Response_Failed : %s", response.code());
                    mKeyExchangeListener.onFailure("Key exchange ack failed!");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                Timber.tag("startAepsKeyExchange").d("Response_Failed : %s", t.getMessage());
                // Network errors here get a fixed message, dropping the throwable's own text,
                // unlike the first step.
                mKeyExchangeListener.onFailure("Key exchange ack failed!");
            }
        };

       ApiClient.getInstance().aepsKeyExchangeAck(request, callback,authorization);
    }

}
