// Stand-in for the maker's common API module (not served by any registry): refuses values that
// carry markup or script.
package api.common.amfscp.util;

import java.util.regex.Pattern;

public class XSSValidationUtil {

	private static final Pattern UNSAFE = Pattern.compile(
		"[<>]|javascript:|vbscript:|\\bon[a-z]+\\s*=|expression\\s*\\(", Pattern.CASE_INSENSITIVE);

	public static boolean isValid(String value) {
		return value == null || !UNSAFE.matcher(value).find();
	}
}
