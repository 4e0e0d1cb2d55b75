/*
 * Serves the AJAX call that sends a new OTP for a registration already in progress. It requires
 * the RegisterDto stored in the application-scoped session under SESSION_REGIS and calls
 * NewRegistrationUtil.generateOtp with the resend expiry. It then stores the dto again and replies
 * with status 200 and the dto's OTP timeout. Failures become a status 500 JSON reply, carrying a
 * code where one is known.
 */
package web.amfscp.newregistration.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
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
import web.amfscp.newregistration.exception.RegisterApiException;
import web.amfscp.newregistration.exception.RegisterException;
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component
	(
		immediate = true,
		property = {
			"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
			"mvc.command.name=" + NewRegistrationConstants.RESEND_OTP_RESOURCE
		},
		service = MVCResourceCommand.class
	)
public class ResendOtpRegis implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResendOtpRegis.class);

	@Override
		public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
				throws PortletException {
			PrintWriter pw = null;
			ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
			Locale locale = themeDisplay.getLocale();
			
			try {
				resourceResponse.setContentType("application/json");
				pw = resourceResponse.getWriter();
				// Runs after the writer is opened, so a failed check is still answered in JSON,
				// with SC_SESSION_LOST as its code.
				SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
				
				PortletSession psession = resourceRequest.getPortletSession();
	    		Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
	    		log.info("sessionVal " + sessionVal);
	    		// Starts as null, unlike the first-send command, so a resend without prior session
	    		// data fails instead of working on an empty dto.
	    		RegisterDto dto = null;
	    		if (sessionVal != null) {
	        		try {
	    				dto = (RegisterDto) sessionVal;
	    			} catch (Exception e) {
	    				
	    			}
	        	}

	    		if(dto == null){
	        		// Covers both a missing value and a value of another type. The message is a
	        		// language key resolved in the RegisterException branch below, where
	        		// SC_SESSION_LOST becomes the reply's code if it is positive.
	        		throw new RegisterException(NewRegistrationConstants.SC_SESSION_LOST, "no-active-registration");
	        	}
	    		
				// The false argument picks the resend expiry, the value the render command exposes
				// as expTimeout.
				int expiredTimeout = NewRegistrationUtil.getOtpExpiredTime(false);
				NewRegistrationUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);
	
				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", 200);
				// Read after generateOtp has run on the same dto; the dto is then stored back so
				// later steps see its current state.
				jsonResponse.put("expTimeout", dto.getExpiredTimeoutOtp());
				psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
				pw.println(jsonResponse.toString());

			} catch (Exception e) {
				
				log.error("Error while register customer: " + e.getMessage(), e);
				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", 500);
				if (e instanceof SecurityCheckException) {
					// Unlike the first-send call, a security failure here is tagged
					// SC_SESSION_LOST so the page can treat it as a lost session.
					jsonResponse.put("code", NewRegistrationConstants.SC_SESSION_LOST);
					jsonResponse.put("errorMessage", e.getMessage());
				} else if(e instanceof RegisterApiException){
					RegisterApiException rae = (RegisterApiException) e;
					if(rae.getCode() > 0){
						jsonResponse.put("code", rae.getCode());
					}
					jsonResponse.put("errorMessage", e.getMessage());
				} else if (e instanceof CommonException || e instanceof RegisterException) {
					// RegisterException adds its own code only when it is positive;
					// CommonException contributes only its message, resolved as a language key.
					if(e instanceof RegisterException){
						RegisterException re = (RegisterException) e;
						if(re.getCode() > 0){
							jsonResponse.put("code", re.getCode());
						}
					}
					
					jsonResponse.put("errorMessage", NewRegistrationUtil.getMessage(e.getMessage(), null, locale));
				} else {
					// Uses the same message mapping as the first-send call: "tomorrow" is checked
					// before "try again", then the raw message, then failed-request for a null or
					// empty message.
					String errMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
					String msg = errMsg.contains("tomorrow") ? NewRegistrationUtil.getMessage("error-otp-2", null, locale) : 
						(errMsg.contains("try again") ? NewRegistrationUtil.getMessage("error-otp-1", null, locale) :
							(Validator.isNotNull(e.getMessage()) ? e.getMessage() : NewRegistrationUtil.getMessage("failed-request", null, locale)));
					jsonResponse.put("errorMessage", msg);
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
