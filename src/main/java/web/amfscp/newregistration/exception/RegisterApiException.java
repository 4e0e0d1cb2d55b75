package web.amfscp.newregistration.exception;

/**
 * A call to the registration, OTP or login API that answered with an error; the message is the
 * text for the user, the code (when above 0) is sent back to the page.
 */
public class RegisterApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public RegisterApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
