/*
 * Renders the password page that ends the registration flow. It requires a registration object in
 * the application-scoped session whose verified and created flags are both set. It then marks the
 * object as being at the password step, stores it back, and passes the CSRF token and register URL
 * to the page.
 */
package web.amfscp.newregistration.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.dto.RegisterDto;
import web.amfscp.newregistration.exception.RegisterException;
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component(immediate = true, property = {
        "javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
        "mvc.command.name=" + NewRegistrationConstants.REGIS_PASSWORD_RENDER
    },
    service = MVCRenderCommand.class
)
public class RegisPasswordRender  implements MVCRenderCommand{
	private static Log log = LogFactoryUtil.getLog(RegisPasswordRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws PortletException {
		// Starts as the error page, so any exception returns /error.jsp, and only a full success
		// replaces it with the password JSP.
		String redirectUrl ="/error.jsp";
		try {
			log.info("=== RegisPasswordRender Start ===");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			String registerUrl = NewRegistrationUtil.getRegisterUrl(renderRequest);
			
			//get from session
			PortletSession psession = renderRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			RegisterDto dto = null;
			if(sessionVal !=null) {
				// A value of another type makes the cast fail and leaves dto null, which is then
				// treated the same as having no session value.
				try {
					dto = (RegisterDto) sessionVal;
				}catch (Exception e) {
					//dto remain null
				}
			}
			
			if(dto ==null) {
				throw new RegisterException("no-active-registration");
			}
			
			if(!dto.getVerified() || !dto.getCreated() ) {
				throw new RegisterException("no-success-registration");
			}
			
			// Reached only after both checks pass, so a failed check leaves the stored step as it
			// was.
			dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_PASSWORD);
			//save in session
			psession.setAttribute(NewRegistrationConstants.SESSION_REGIS,dto,PortletSession.APPLICATION_SCOPE);
			
			//Data for Paramater Part
			renderRequest.setAttribute("authToken", authToken);
			renderRequest.setAttribute("registerUrl", registerUrl);			
			redirectUrl =NewRegistrationConstants.REGIS_PASSWORD_JSP;
			
			log.info("=== RegisPasswordRender End ===");
		}catch(Exception e) {
			log.error("Error While Rendering RegisPasswordRender : "+e.getLocalizedMessage());
			// For a RegisterException, its message is handed with the request and response to
			// redirectErrorToDefault before the error page is returned. Both branches assign the
			// value already held, so other exceptions also return /error.jsp after logging.
			if(e instanceof RegisterException) {
				//return to default position
				NewRegistrationUtil.redirectErrorToDefault(renderRequest, renderResponse,e.getMessage());
				redirectUrl = "/error.jsp";
			}
			if(e instanceof SecurityCheckException) {
				redirectUrl = "/error.jsp";
			}
		}
		return redirectUrl;
	}

}
