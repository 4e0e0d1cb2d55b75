// Stand-in for the maker's common API module (not served by any registry): one random auth token
// per browser session, handed to the pages and checked on every request.
package api.common.amfscp.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class CSRFValidationUtil {

	private static final String TOKEN_KEY = CSRFValidationUtil.class.getName();

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String authToken(PortletRequest request) {
		PortletSession session = request.getPortletSession();

		synchronized (session) {
			String token = (String) session.getAttribute(TOKEN_KEY, PortletSession.APPLICATION_SCOPE);

			if (token == null) {
				byte[] bytes = new byte[12];
				RANDOM.nextBytes(bytes);
				token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
				session.setAttribute(TOKEN_KEY, token, PortletSession.APPLICATION_SCOPE);
			}

			return token;
		}
	}

	public static boolean isValidRequest(PortletRequest request, String authToken) {
		return authToken != null && !authToken.isEmpty() && authToken.equals(authToken(request));
	}
}
