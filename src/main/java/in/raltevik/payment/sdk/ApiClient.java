package in.raltevik.payment.sdk;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Module : ApiClient
 * allows you to create interface instance
 */
public class ApiClient {

    /**
     * getInstance may replace this, so a held reference can point to an older client.
     */
    public static ApiClient instance;

    ApiInterface apiInterface;


    Retrofit retrofit;
    OkHttpClient.Builder httpClientBuilder;

    /**
     * Constructor
     */
    private ApiClient(){
        init();
    }

    /**
     * returns instance, recreated while login credentials are set
     * @return
     */
    public static ApiClient getInstance(){
        if (instance == null) {
            instance = new ApiClient();
        }

        // While LOGIN_ID and LOGIN_PASSWORD are both non-empty, every call builds a new client and
        // re-reads the API URL. If either is null or empty, the existing instance is returned.
        if(RaltevikPaymentConstants.getInstance().LOGIN_ID != null && !RaltevikPaymentConstants.getInstance().LOGIN_ID.isEmpty()&& RaltevikPaymentConstants.getInstance().LOGIN_PASSWORD != null &&
                !RaltevikPaymentConstants.getInstance().LOGIN_PASSWORD.isEmpty()){
        System.out.println("ApiClientCreating...");
        instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Creates the http client and the api interface instance
     */
    private void init(){

        httpClientBuilder = new OkHttpClient.Builder();
        // Connect timeout is 60 s, read and write 80 s each. These apply to every call made
        // through this client.
        httpClientBuilder.connectTimeout(60 , TimeUnit.SECONDS)
                .writeTimeout(80 , TimeUnit.SECONDS)
                .readTimeout(80 , TimeUnit.SECONDS);
        System.out.println("Api-Client-Token : set");
        // The token is read on each request, so a new login token takes effect without rebuilding
        // the client.
        httpClientBuilder.addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                System.out.println("Adding Token");
                                // header() replaces any Authorization header already on the
                                // request, including ones passed with @Header on the aeps calls.
                                Request newRequest  = chain.request().newBuilder()
                                        .header("Authorization", "Bearer " + TerminalParameters.getInstance().getLoginToken())
                                        .build();
                                return chain.proceed(newRequest);
                            }
        });

        // Retrofit requires the base URL to end in "/". Relative paths such as "login" resolve
        // against it.
        String baseUrl = RaltevikPaymentConstants.getInstance().getApiUrl();
        System.out.println("ApiClientURL : "+baseUrl);

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClientBuilder.build())
                .build();

        // Calls below enqueue asynchronously. On Android, Retrofit delivers callbacks on the main
        // thread by default.
        apiInterface = retrofit.create(ApiInterface.class);
    }

    /**
     * login to service/get token
     * @param request
     * @param callback
     */
    public void  login(ApiRequest request, Callback<ApiResponse> callback){
        apiInterface.login(request).enqueue(callback);
    }

    /**
     * change password
     * @param token
     * @param request
     * @param callback
     */
    public void changePassword(String token, ApiRequest request, Callback<ApiResponse> callback){
        // Authorization comes from the interceptor for this and the other token-taking calls. The
        // token argument is not sent.
        apiInterface.changePassword(request).enqueue(callback);
    }

    public void updatePassword(String token, ApiRequest request, Callback<ApiResponse> callback){
        apiInterface.updatePassword(request).enqueue(callback);
    }

    /**
     * forgot password
     * @param request
     * @param callback
     */
    public void forgotPassword(ApiRequest request, Callback<ApiResponse> callback){
        apiInterface.forgotPassword(request).enqueue(callback);
    }

    public void verifyTerminalOtp(ApiRequest request, Callback<ApiResponse> callback){
        apiInterface.verifyTerminalOtp(request).enqueue(callback);
    }
    public void getSupportDetails(Callback<ApiResponse> callback){
        apiInterface.getSupportDetails().enqueue(callback);
    }

    /***
     * get tmk from service
     * @param token
     * @param tmkRequest
     * @param callback
     */
    public void getTmk(String token, ApiRequest tmkRequest, Callback<ApiResponse> callback){
        apiInterface.getTmk(tmkRequest).enqueue(callback);
    }

    /***
     * tmk ack
     * @param token
     * @param tmkAckRequest
     * @param callback
     */
    public void getTmkAck(String token, ApiRequest tmkAckRequest, Callback<ApiResponse> callback){
        apiInterface.getTmkAck(tmkAckRequest).enqueue(callback);
    }

    /**
     * get dukpt from service
     * @param token
     * @param dukptRequest
     * @param callback
     */
    public void getDukpt(String token, ApiRequest dukptRequest, Callback<ApiResponse> callback){
        apiInterface.getDukpt(dukptRequest).enqueue(callback);
    }

    /**
     * dukpt ack
     * @param token
     * @param dukptAckRequest
     * @param callback
     */
    public void getDukptAck(String token, ApiRequest dukptAckRequest, Callback<ApiResponse> callback){
        apiInterface.getDukptAck(dukptAckRequest).enqueue(callback);
    }

    /**
     * do transaction to the service
     * @param doTxnRequest
     * @param callback
     */
    public void doTransaction(ApiRequest doTxnRequest, Callback<ApiResponse> callback){
        apiInterface.doTransaction(doTxnRequest).enqueue(callback);
    }

    /**
     * complete to service
     * @param doCompleteRequest
     * @param callback
     */
    public void doComplete(ApiRequest doCompleteRequest, Callback<ApiResponse> callback){
        apiInterface.doComplete(doCompleteRequest).enqueue(callback);
    }

    /**
     * void to service
     * @param doVoidRequest
     * @param callback
     */
    public void doVoid(ApiRequest doVoidRequest, Callback<ApiResponse> callback){
        apiInterface.doVoid(doVoidRequest).enqueue(callback);
    }

    /**
     * reversal to service
     * @param reversalRequest
     * @param callback
     */
    public void doReversal(ApiRequest reversalRequest,  Callback<ApiResponse> callback){
        apiInterface.doReversal(reversalRequest).enqueue(callback);
    }

    /**
     * create upi dynamic qrcode
     * @param request
     * @param callback
     */
    public void getUpiQrCode(UpiRequest request, Callback<ApiResponse> callback){
        apiInterface.getUpiQrCode(request).enqueue(callback);
    }

    /**
     * Gets upi transaction status
     * @param transactionID
     * @param request
     * @return
     */
    public Call<UpiStatusResponse> getUpiTransactionStatus(String transactionID, ApiRequest request){
        // Returned unexecuted, so the caller chooses execute() or enqueue() and can cancel it.
        return apiInterface.getUpiTransactionStatus(transactionID , request);
    }

    /**
     * get today's transactions
     * @param request
     * @param map
     * @param callback
     */
    public void getTodayTransactions(ApiRequest request, Map<String,Object> map, Callback<TransactionResponse> callback){
        // Retrofit throws IllegalArgumentException for a null key or value in the query map.
        apiInterface.getTodayTransactions(request ,map).enqueue(callback);
    }

    /**
     * get terminal transactions
     * @param map
     * @param callback
     */
    public void getTerminalTransactions(Map<String,Object> map, Callback<TransactionResponse> callback){
        apiInterface.getTerminalTransactions(map).enqueue(callback);
    }

    public void getTerminalTrxnAggregate(Map<String,Object> map, Callback<List<TransactionAggregateResponse>> callback){
        apiInterface.getTerminalTrxnAggregate(map).enqueue(callback);
    }

    /**
     * Transaction status check
     * @param transactionId
     * @param deviceSerialNo
     * @param imeiNumber
     * @param callback
     */
    public void doStatusCheck(String transactionId, String deviceSerialNo, String imeiNumber, Callback<TransactionModel> callback){
        // A null deviceSerialNo or imeiNumber leaves that query parameter out.
        apiInterface.doStatusCheck(transactionId, deviceSerialNo, imeiNumber).enqueue(callback);
    }

    public void getChargeSlip(String transactionId, Callback<ChargeSlipResponse> callback){
        apiInterface.fetchChargeSlip(transactionId).enqueue(callback);
    }

    public void getSummaryReport(Callback<ChargeSlipDetailedReport> callback , Map<String, Object> queryParams){
        apiInterface.fetchSummaryReport(queryParams).enqueue(callback);
    }

    public void getDetailedReport(Callback<ChargeSlipDetailedReport> callback , Map<String, Object> queryParams){
        apiInterface.fetchDetailedReport(queryParams).enqueue(callback);
    }

    /***
     * aeps key exchange
     * @param token
     * @param aepsKeyExchangeRequest
     * @param callback
     */
    public void aepsKeyExchange(ApiRequest aepsKeyExchangeRequest, Callback<ApiResponse> callback, String token){

        apiInterface.aepsKeyExchange(aepsKeyExchangeRequest).enqueue(callback);
    }

    /***
     * aeps key exchange ack
     * @param token
     * @param aepsKeyExchangeAckRequest
     * @param callback
     */
    public void aepsKeyExchangeAck(ApiRequest aepsKeyExchangeAckRequest, Callback<ApiResponse> callback, String token){

        // The stored login token goes into the header without a prefix. The interceptor then
        // overwrites it with its "Bearer " form.
        apiInterface.aepsKeyExchangeAck(aepsKeyExchangeAckRequest, TerminalParameters.getInstance().getLoginToken()).enqueue(callback);
    }

    public void aepsCheckAuth(ApiRequest request, Callback<ApiResponse> callback, String token){

        apiInterface.aepsCheckAuth(request, TerminalParameters.getInstance().getLoginToken()).enqueue(callback);
    }

    public void doMerchantAuthTransaction(ApiRequest aepsCheckPinReq, Callback<ApiResponse> callback) {
        apiInterface.doMerchantAuthTransaction(aepsCheckPinReq, TerminalParameters.getInstance().getLoginToken()).enqueue(callback);
    }


    public void getPasswordPattern(PatternRequest patternRequest, Callback<PatternResponse> callback) {
        apiInterface.getPasswordRules(patternRequest).enqueue(callback);
    }

}
