package in.raltevik.payment.sdk;

/**
 * Error body of a failed call. Utils.getErrorMessage shows error first, else message.
 */
public class ApiErrorResponse {
    public String error;
    public String message;
}
