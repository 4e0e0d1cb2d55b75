/*
 * Renders the ID-number (KTP) form, the step at which a registration can begin. It reuses the
 * registration object from the application-scoped session or creates a new one, then marks it as
 * being at the KTP step with the KTP form type and stores it back. The page receives the CSRF
 * token, web-content texts, register and login URLs and both OTP timeouts.
 */
package web.amfscp.newregistration.render;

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
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component(immediate = true, property = {
        "javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
        "mvc.command.name=" + NewRegistrationConstants.REGIS_WITH_ID_RENDER
    },
    service = MVCRenderCommand.class
)
public class RegisWithIdRender  implements MVCRenderCommand{
	private static Log log = LogFactoryUtil.getLog(RegisWithIdRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws PortletException {
		try {
			log.info("=== RegisWithIdRender Start ===");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			String termsCondsJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_PRIVACY_POLICY, themeDisplay);
			String disclaimerJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_DISCLAIMER, themeDisplay);
			 
			String registerUrl = NewRegistrationUtil.getRegisterUrl(renderRequest);
			String loginUrl = NewRegistrationUtil.getLoginUrl(renderRequest);

			// Both timeouts come from NewRegistrationUtil. The true argument gives the value the
			// page gets as fstExpTimeout, and false gives the one it gets as expTimeout.
			int fstExpTimeout = NewRegistrationUtil.getOtpExpiredTime(true);
			int expTimeout =  NewRegistrationUtil.getOtpExpiredTime(false);
			
			//get from session
			PortletSession psession = renderRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			// Unlike the other render commands, a missing session value is not an error here: a
			// new object with default fields starts the registration.
			RegisterDto dto = new RegisterDto();	
			if(sessionVal !=null) {
				try {
					// A value of another type leaves the new object in place, and that object
					// replaces the stored value when it is saved below.
					dto = (RegisterDto) sessionVal;
				}catch (Exception e) {
					//dto remains a new object
				}
			}
			
			dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_WITH_KTP);
			// The OTP page passes this type to getRegisWithPhoneUrl when it builds its phone link.
			dto.setTypeForm(NewRegistrationConstants.TYPE_KTP);
			
			//save in session
			psession.setAttribute(NewRegistrationConstants.SESSION_REGIS,dto,PortletSession.APPLICATION_SCOPE);
			
			//Data for Paramater Part
			renderRequest.setAttribute("authToken", authToken);
			renderRequest.setAttribute("termsCondsJa", termsCondsJa);
			renderRequest.setAttribute("disclaimerJa", disclaimerJa);
			renderRequest.setAttribute("registerUrl", registerUrl);
			renderRequest.setAttribute("fstExpTimeout", fstExpTimeout);
			renderRequest.setAttribute("expTimeout", expTimeout);
			renderRequest.setAttribute("loginUrl", loginUrl);
			
			//Data for Body part
			renderRequest.setAttribute("dto", dto);
			log.info("=== RegisWithIdRender End ===");
		}catch(Exception e) {
			log.error("Error While Rendering RegisWithPolicyRender : "+e.getLocalizedMessage());
		}
		return NewRegistrationConstants.REGIS_WITH_ID_JSP;
	}
}
