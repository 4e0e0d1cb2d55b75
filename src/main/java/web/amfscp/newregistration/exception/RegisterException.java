package web.amfscp.newregistration.exception;

/**
 * A registration step that cannot go on; the message is a language key, the code (when above 0)
 * is sent back to the page.
 */
public class RegisterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public RegisterException(String message) {
		this(0, message);
	}

	public RegisterException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
