/*
 * Renders the phone-number page of the registration flow for either the ID (KTP) form or the
 * policy form, chosen by the type request parameter. It requires a registration object already in
 * the application-scoped session, moves it to the phone step and stores it back. It then gives the
 * page the CSRF token, web-content texts, the back link for the chosen form, both OTP timeouts and
 * the register URL. A missing session object raises a RegisterException that is handed to
 * redirectErrorToDefault, and every failure returns /error.jsp.
 */
package web.amfscp.newregistration.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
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
        "mvc.command.name=" + NewRegistrationConstants.REGIS_WITH_PHONE_RENDER
    },
    service = MVCRenderCommand.class
)
public class RegisPhoneRender  implements MVCRenderCommand{

	private static Log log = LogFactoryUtil.getLog(RegisPhoneRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws PortletException {
		String redirectUrl ="/error.jsp";
		try {
			log.info("=== RegisPhoneRender Start ===");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			
			// An absent parameter reads as an empty string, which falls through to the policy form
			// below.
			String type = ParamUtil.getString(renderRequest, "type");
			log.info("type : "+type);
			
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			String termsCondsJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_PRIVACY_POLICY, themeDisplay);
			String disclaimerJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_DISCLAIMER, themeDisplay);
			// The comparison is exact, so only a value equal to the KTP constant selects the ID
			// form.
			String registerUrl = type.equals(NewRegistrationConstants.TYPE_KTP)? NewRegistrationUtil.getRegisWithIdUrl(renderRequest):NewRegistrationUtil.getRegisWithPolicyUrl(renderRequest); //policy form as default
			int fstExpTimeout = NewRegistrationUtil.getOtpExpiredTime(true); //otp expire timeout
			int expTimeout = NewRegistrationUtil.getOtpExpiredTime(false); //expire timeout	
			
			//get from session
			PortletSession psession = renderRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			RegisterDto dto = null;
			if(sessionVal !=null) {
				// A value of another type leaves dto null and is reported as no active
				// registration.
				try {
					dto = (RegisterDto) sessionVal;
				}catch (Exception e) {
					//dto remain null
				}
			}
			
			if(dto ==null) {
				throw new RegisterException("no-active-registration");
			}
			
			// Unlike the OTP page, no earlier step is required here; only the object's presence is
			// checked, so the step is overwritten whatever it was.
			dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_WITH_PHONE);
			
			psession.setAttribute(NewRegistrationConstants.SESSION_REGIS,dto,PortletSession.APPLICATION_SCOPE);
			
			//Data for Paramater Part
			renderRequest.setAttribute("authToken", authToken);
			renderRequest.setAttribute("termsCondsJa", termsCondsJa);
			renderRequest.setAttribute("disclaimerJa", disclaimerJa);
			renderRequest.setAttribute("registerUrl", registerUrl);
			renderRequest.setAttribute("fstExpTimeout", fstExpTimeout);
			renderRequest.setAttribute("expTimeout", expTimeout);
			// This differs from registerUrl above: this is the general register URL, while
			// registerUrl points back at the form chosen by type.
			renderRequest.setAttribute("redirectUrl", NewRegistrationUtil.getRegisterUrl(renderRequest));
			
			//Data for Body Part
			renderRequest.setAttribute("dto", dto);
			// Passed to the page unchanged, including when it is empty.
			renderRequest.setAttribute("type", type);
			
			redirectUrl =NewRegistrationConstants.REGIS_WITH_PHONE_JSP;
			
			log.info("=== RegisPhoneRender End ===");
		}catch(Exception e) {
			log.error("Error While Rendering RegisPhoneRender : "+e.getLocalizedMessage());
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
