// Stand-in for the maker's common API module (not served by any registry): the security gate of
// every command. Actions trust the flags their action filter added; renders and resources check the
// auth token and every parameter themselves.
package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class SecurityHandlerUtil {

	public static void check(PortletRequest request, PortletResponse response, boolean isAction)
		throws SecurityCheckException {

		if (isAction) {
			for (String flag : new String[] {"isAuthorized", "validCSRF", "xssPass"}) {
				if (!"true".equals(request.getParameter(flag))) {
					throw new SecurityCheckException("Request refused: " + flag + " is not true");
				}
			}

			return;
		}

		if (!CSRFValidationUtil.isValidRequest(request, request.getParameter("authToken"))) {
			throw new SecurityCheckException("Request refused: invalid auth token");
		}

		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				if (!XSSValidationUtil.isValid(value)) {
					throw new SecurityCheckException("Request refused: unsafe value in " + entry.getKey());
				}
			}
		}
	}
}
