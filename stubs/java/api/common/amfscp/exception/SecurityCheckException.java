// Stand-in for the maker's common API module (not served by any registry): a request that failed
// the security check (guest only, auth token, XSS).
package api.common.amfscp.exception;

public class SecurityCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityCheckException(String message) {
		super(message);
	}
}
