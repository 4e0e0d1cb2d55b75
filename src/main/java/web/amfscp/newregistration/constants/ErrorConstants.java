/*
 * Error key strings for registration failures: OTP response, existing customer, not found and
 * invalid phone.
 */
package web.amfscp.newregistration.constants;

public class ErrorConstants {
	public static final String ERROR_RESPONSE_OTP = "error-response-otp";
	public static final String ERROR_CUSTOMER_EXIST = "error-customer-exist";
	public static final String ERROR_NOT_FOUND = "error-not-found";
	public static final String ERROR_INVALID_PHONE = "error-invalid-phone";
}
