/*
 * Shared values for the registration portlet: friendly URLs, JSP paths, render, resource and
 * action command names, session keys, custom status codes and step numbers.
 */
package web.amfscp.newregistration.constants;

public class NewRegistrationConstants {
	
	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	/**
	 * Day first with slashes, e.g. 25 March 1990 gives 25/03/1990, while SIMPLE_DATE_FORMAT gives
	 * 1990-03-25.
	 */
	public static final String DOB_FORMAT = "dd/MM/yyyy";
	public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
	public static final int MAX_OTP_ATTEMPT = 3;
	
	public static final String URLTITLE_DISCLAIMER = "disclaimer-register";
	public static final String URLTITLE_PRIVACY_POLICY = "privacy-policy-register";
	/**
	 * Country code without and with a plus sign; the plus form is named for OTP phone numbers.
	 */
	public static final String PREFIX_PHONE_NO = "62";
	public static final String PREFIX_OTP_PHONE_NO = "+62";
	
	/**
	 * Message text rather than an error key.
	 */
	public static final String ERROR_USER_ALREADY_USED = "already used by other account";
	
	public static final String REGISTER_URL = "/register";
	public static final String FORGOT_USER_ID_URL = "/reset-id";
	public static final String FORGOT_PASSWORD_URL = "/reset-password";
	public static final String PAGE_REGISTRATION_REQUEST = "/registration-request";
	public static final String PAGE_OTP = "/otp";
	public static final String PAGE_REGISTER_PASSWORD = "/register-password";
	public static final String PAGE_SUCCESS_REGIST = "/success-register";
	public static final String PAGE_LOGIN = "/login";
	
	public static final String REGIS_WITH_POLICY_JSP = "/regis-policy.jsp";
	public static final String REGIS_WITH_ID_JSP = "/regis-id.jsp";
	public static final String REGIS_WITH_PHONE_JSP = "/regis-phone.jsp";
	public static final String REGIS_PASSWORD_JSP = "/password.jsp";
	public static final String REGIS_OTP_JSP = "/otp-view.jsp";
	
	public static final String REGIS_WITH_POLICY_RENDER = "regisWithPolicyRender";
	public static final String REGIS_WITH_ID_RENDER = "regisWithIdRender";
	public static final String REGIS_WITH_PHONE_RENDER = "regisWithPhoneRender";
	public static final String REGIS_PASSWORD_RENDER = "regisPasswordRender";
	public static final String REGIS_OTP_RENDER = "regisOtpRender";
	
	public static final String VALIDATION_CAPTCHA_RESOURCE = "validationCaptcha";
	public static final String GENERATE_OTP_RESOURCE = "generateOtp";
	public static final String VERIFY_OTP_RESOURCE = "verifyOtp";
	public static final String RESEND_OTP_RESOURCE = "resendOtp";
	public static final String RESET_RESOURCE = "resetResource";
	/**
	 * Used as the mvc.command.name of NewRegisAction; changing it changes the command name that
	 * action answers to.
	 */
	public static final String REGIS_PASSWORD_ACTION = "regisPasswordAction";
	
	public static final String SESSION_SUCCESS_REGIS = "SESSION_SUCCESS_REGIS";
	/**
	 * NewRegisAction reads a RegisterDto under this key from application scope and removes it
	 * after a successful submit, then sets SESSION_SUCCESS_REGIS to true.
	 */
	public static final String SESSION_REGIS = "SESSION_REGIS";
	
	public static final String REG_ERR_KEY = "registerErrorMessage";
	
	public static final String TYPE_POLICY = "POLICY_NO";
	public static final String TYPE_KTP = "KTP";
	
	/**
	 * Custom status codes: 42x for invalid data and lost session, 51x for customer, phone and OTP
	 * outcomes.
	 */
	public static final int SC_DATA_NOT_VALID = 420;
	public static final int SC_SESSION_LOST = 421;
	
	public static final int SC_CUSTOMER_NOT_FOUND = 510;
	public static final int SC_CUSTOMER_EXIST = 511;
	public static final int SC_INVALID_PHONE = 512;
	public static final int SC_INVALID_OTP = 513;
	public static final int SC_EXPIRED_OTP = 514;
	public static final int SC_RETRY_OTP = 515;
	public static final int SC_RETRY_AGAIN_OTP = 516;
	
	public static final String TRANSACTION_REGISTRATION = "Online Registration";

	/**
	 * Step numbers run 1 to 5 in order: policy, KTP, phone, OTP, password.
	 */
	public static final int STEP_REGIS_WITH_POLICY = 1;
	public static final int STEP_REGIS_WITH_KTP = 2;
	public static final int STEP_REGIS_WITH_PHONE = 3;
	public static final int STEP_REGIS_OTP = 4;
	public static final int STEP_REGIS_PASSWORD = 5;

	public static final int MAX_COUNT_OTP = 3;

}
