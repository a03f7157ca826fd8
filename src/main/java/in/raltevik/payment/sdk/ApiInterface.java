package in.raltevik.payment.sdk;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Module : ApiInterface
 * interface to link methods to URL calls
 */
interface ApiInterface {

    /**
     * Paths here are relative, with no leading "/", so they append to the base URL path. A leading
     * "/" would resolve from the host root. Every call passes through the client interceptor that
     * sets Authorization.
     */
    String LOGIN = "login";

    /**
     * Login  Api
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("login")
    Call<ApiResponse> login(@Body ApiRequest request);

    /**
     * ChangePassword
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("password/change")
    Call<ApiResponse> changePassword(@Body ApiRequest request);

    /**
     * UpdatePassword
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("update/password")
    Call<ApiResponse> updatePassword(@Body ApiRequest request);

    /**
     * ForgotPassword
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("forgot/password")
    Call<ApiResponse> forgotPassword(@Body ApiRequest request);


    /**
     * The Gson converter serializes the ApiRequest body and parses the JSON reply, which the
     * Accept header asks for, into ApiResponse.
     */
    @Headers({"Accept: application/json"})
    @POST("otp/verify")
    Call<ApiResponse> verifyTerminalOtp(@Body ApiRequest request);

    /**
     * support page
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @GET("support")
    Call<ApiResponse> getSupportDetails();

    /**
     * tmk method
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("tmk")
    Call<ApiResponse> getTmk(@Body ApiRequest request);

    /**
     * tmk ack
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("tmk/ack")
    Call<ApiResponse> getTmkAck(@Body ApiRequest request);

    /**
     * dukpt method
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("dukpt")
    Call<ApiResponse> getDukpt(@Body ApiRequest request);

    /**
     * dukpt ack
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("dukpt/ack")
    Call<ApiResponse> getDukptAck(@Body ApiRequest request);


    /**
     * does transaction
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("send")
    Call<ApiResponse> doTransaction(@Body ApiRequest request);

    /**
     * complete transaction
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("complete")
    Call<ApiResponse> doComplete(@Body ApiRequest request);

    /**
     * Overload of the same "complete" path with no parameters. Retrofit sends this POST with an
     * empty body.
     */
    @Headers({"Accept: application/json"})
    @POST("complete")
    Call<ApiResponse> doComplete();

    /**
     * Void transaction
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("void")
    Call<ApiResponse> doVoid(@Body ApiRequest request);

    /**
     * Reversal transaction
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("reversal")
    Call<ApiResponse> doReversal(@Body ApiRequest request);


    /**
     * upi dynamic qrcode
     * @param request
     * @return ApiResponse
     */
    @Headers({"Accept: application/json"})
    @POST("upi/dynamic")
    Call<ApiResponse> getUpiQrCode(@Body UpiRequest request);

    /**
     * upi transaction status
     * @param transactionId
     * @param request
     * @return
     */
    @Headers({"Accept: application/json"})
    @POST("upi/status/{transaction_id}")
    Call<UpiStatusResponse> getUpiTransactionStatus(@Path(value = "transaction_id" , encoded = true)String transactionId , @Body ApiRequest request);

    /**
     * today's transaction
     * @param request
     * @param map
     * @return
     */
    @Headers({"Accept: application/json"})
    @POST("todayVoid")
    Call<TransactionResponse> getTodayTransactions(@Body ApiRequest request ,@QueryMap Map<String , Object> map);

    /**
     * terminal transactions
     * @param map
     * @return
     */
    @Headers({"Accept: application/json"})
    @GET("list")
    Call<TransactionResponse> getTerminalTransactions(@QueryMap Map<String , Object> map);

    /**
     * terminal transaction aggregate details
     * @param map
     * @return
     */
    @Headers({"Accept: application/json"})
    @GET("dashboard")
    Call<List<TransactionAggregateResponse>> getTerminalTrxnAggregate(@QueryMap Map<String , Object> map);

    /**
     * check status
     * @param transactionId
     * @param deviceSerialNo
     * @param imeiNumber
     * @return
     */
    @GET("status/{id}")
    Call<TransactionModel> doStatusCheck(@Path("id") String transactionId, @Query("device_serial_no") String deviceSerialNo, @Query("imei_number") String imeiNumber);


    /**
     * charge slip
     * @param transactionId
     * @return
     */
    @POST("chargeslip")
    Call<ChargeSlipResponse>  fetchChargeSlip(@Query("transaction_id") String transactionId);

    /**
     * detailed report
     * @return
     */
    @GET("batch/eodReport")
    Call<ChargeSlipDetailedReport>  fetchDetailedReport(@QueryMap Map<String , Object> queryParams);

    /**
     * Same query-map rule as the eod report: a null key or value makes Retrofit throw.
     */
    @GET("batch/batchReport")
    Call<ChargeSlipDetailedReport>  fetchSummaryReport(@QueryMap Map<String , Object> queryParams);

    //aes key exchange

    @POST("aeskey")
    Call<ApiResponse> aesKeyExchange(@Body ApiRequest request);

    /**
     * No per-call headers are set here. Authorization still comes from the client interceptor.
     */
    @POST("aeskey/ack")
    Call<ApiResponse> aesKeyExchangeAck(@Body ApiRequest request);

    @POST("aeskeyreset")
    Call<ApiResponse> aesKeyReset(@Body ApiRequest request);

    @Headers("Accept: application/json")
    @POST("aeps/keyexchange")
    Call<ApiResponse> aepsKeyExchange(@Body ApiRequest request);

    @Headers("Accept: application/json")
    @POST("aeps/keyexchange/ack")
    Call<ApiResponse> aepsKeyExchangeAck(@Body ApiRequest request, @Header("Authorization") String token);

    /**
     * Same Authorization handling as the key exchange ack.
     */
    @Headers("Accept: application/json")
    @POST("check/aeps/2fa")
    Call<ApiResponse> aepsCheckAuth(@Body ApiRequest request, @Header("Authorization") String token);

    /**
     * Same Authorization handling as the key exchange ack.
     */
    @Headers("Accept: application/json")
    @POST("aeps/2fa/authentication")
    Call<ApiResponse> doMerchantAuthTransaction(@Body ApiRequest request, @Header("Authorization") String token);

    /**
     * The reply is parsed into PatternResponse rather than ApiResponse, and no Accept header is
     * set.
     */
    @POST("getpattern")
    Call<PatternResponse> getPasswordRules(@Body PatternRequest patternRequest);




}
