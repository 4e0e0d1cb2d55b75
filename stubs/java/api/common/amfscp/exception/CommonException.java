// Stand-in for the maker's common API module (not served by any registry): a checked error whose
// message is a language key.
package api.common.amfscp.exception;

public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommonException(String message) {
		super(message);
	}
}
