/*
 * Runs before every action request of the new-registration portlet and works out three flags:
 * whether the caller may run the action, whether the CSRF token checks out, and whether any action
 * parameter fails the XSS check. It never stops the request itself. The flags go into a map that
 * is wrapped together with the request in OverrideActionRequestParam, and that wrapper is what
 * continues down the filter chain.
 */
package web.amfscp.newregistration.filter;

import api.common.amfscp.override.OverrideActionRequestParam;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.XSSValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;

@Component(
		immediate = true,
		service = PortletFilter.class,
		property = { "javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION }
)
public class NewRegistrationActionResource implements ActionFilter{
	private Log log = LogFactoryUtil.getLog(NewRegistrationActionResource.class);
	
	@Override
	public void init(FilterConfig filterConfig) throws PortletException {
	}
	
	@Override
	public void destroy() {
		
	}
	
	@Override
	public void doFilter(ActionRequest request, ActionResponse response, FilterChain chain) 
			throws IOException, PortletException {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		Map<String, Object> newParam = new HashMap<>();
		log.info("=== NewRegistrationActionResource Start ===");
		
		// check if user is logged in or not 
		boolean isAuthorized = false;
		String actionName = ParamUtil.getString(request, ActionRequest.ACTION_NAME);
		
		// Signed-in users are never authorized here. A guest is authorized only when the action
		// name equals the password action, and a missing action name reads as an empty string,
		// which does not match.
		if (themeDisplay.isSignedIn()) {
			isAuthorized = false;
		}else {
			// only the password step is allowed for guests
			if(actionName.equals(NewRegistrationConstants.REGIS_PASSWORD_ACTION)){
				isAuthorized = true;
			}else {
				isAuthorized = false;
			}
		}
		newParam.put("isAuthorized", isAuthorized);
		
		//check auth token, to prevent cross site request
		boolean validCSRF = false;
		// The token is read from the authToken request parameter, the same name the render
		// commands use when they put the token on the request for the page.
		String authToken = ParamUtil.getString(request, "authToken");
		if (CSRFValidationUtil.isValidRequest(request, authToken)) {
			validCSRF = true;
		}
		newParam.put("validCSRF", validCSRF);
		
		//check if parameter contain xss scripting
		boolean xssPass = true;
		Set<String> names = request.getActionParameters().getNames();
		// Stops at the first value that fails, so xssPass is true only when every checked value
		// passed, and it stays true when there are no parameters. For each name only the value
		// returned by getValue is checked.
		for (String name : names) {
			String param = request.getActionParameters().getValue(name);
			if (XSSValidationUtil.isValid(param) == false) {
				xssPass = false;
				break;
			}
		}
		newParam.put("xssPass", xssPass);
		
	    log.info("=== NewRegistrationActionResource End === isAuthorized: "+ isAuthorized +", validCSRF: "+ validCSRF +", xssPass: "+ xssPass);
	    
	    OverrideActionRequestParam over = new OverrideActionRequestParam(request,newParam);
		chain.doFilter(over, response);
	}
}
