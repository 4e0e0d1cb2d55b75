/*
 * Clears an in-progress registration. After the security check it removes the SESSION_REGIS entry
 * through NewRegistrationUtil.removeSession when that entry holds a RegisterDto, then replies with
 * a JSON status. Security failures are reported with SC_SESSION_LOST, and every other failure with
 * the localized failed-reset-register text.
 */
package web.amfscp.newregistration.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.dto.RegisterDto;
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component
(
		immediate = true,
		property = {
			"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION, 
			"mvc.command.name=" + NewRegistrationConstants.RESET_RESOURCE
		},
		service = MVCResourceCommand.class
	)
public class ResetResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResetResource.class);

	@Override
		public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
				throws PortletException {
			PrintWriter pw = null;
			ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
			// Taken before the try block so the error branch can localize its message.
			Locale locale = themeDisplay.getLocale();
			
			try {
				log.info("=== Reset Resource Start ===");
				
				resourceResponse.setContentType("application/json");
				pw = resourceResponse.getWriter();
				// Runs after the writer is opened, so a failed check is still answered as JSON
				// through the catch block.
				SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
				
				PortletSession psession = resourceRequest.getPortletSession();
	    		Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
	    		log.info("sessionVal " + sessionVal);
	    		RegisterDto dto = null;
	    		if (sessionVal != null) {
	        		try {
	    				dto = (RegisterDto) sessionVal;
	    			} catch (Exception e) {
	    				
	    			}
	        	}
	    		
	    		// Removal happens only when the value is a RegisterDto. A missing entry, or one of
	    		// another type whose cast failed above, is left as it is and the reply is still
	    		// status 200, so calling reset twice succeeds both times.
	    		if(dto != null){
	    			NewRegistrationUtil.removeSession(resourceRequest, psession, NewRegistrationConstants.SESSION_REGIS);
	    		}

				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", 200);
				pw.println(jsonResponse.toString());
				log.info("=== Reset Resource End ===");

			} catch (Exception e) {
				
				log.error("Error while reset register: " + e.getMessage(), e);
				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", 500);
				// Only security failures keep their own message; any other error, whether from the
				// session or the removal, is reported with the generic failed-reset-register key.
				if (e instanceof SecurityCheckException) {
					jsonResponse.put("code", NewRegistrationConstants.SC_SESSION_LOST);
					jsonResponse.put("errorMessage", e.getMessage());
				} else{
					jsonResponse.put("errorMessage", NewRegistrationUtil.getMessage("failed-reset-register", null, locale));
				}
	
				pw.println(jsonResponse.toString());
				return true;
			} finally {
				pw.flush();
				pw.close();
			}
			
			return false;
		}

}
