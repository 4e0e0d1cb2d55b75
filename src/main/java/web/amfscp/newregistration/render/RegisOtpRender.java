/*
 * Renders the OTP entry page of the registration flow. It loads the registration object from the
 * application-scoped session, requires it to exist and already be at the OTP step, and saves it
 * back. It then fills request attributes with the CSRF token, web-content texts, navigation URLs,
 * the OTP timeout stored in the object and a masked copy of the entered phone. Any exception,
 * including a missing session object, makes the method return /error.jsp instead of the OTP page.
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
import web.amfscp.newregistration.exception.RegisterException;
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component(immediate = true, property = {
        "javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
        "mvc.command.name=" + NewRegistrationConstants.REGIS_OTP_RENDER
    },
    service = MVCRenderCommand.class
)
public class RegisOtpRender  implements MVCRenderCommand{
	private static Log log = LogFactoryUtil.getLog(RegisOtpRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws PortletException {
		String redirectUrl ="";
		try {
			log.info("=== RegisOtpRender Start ===");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			String termsCondsJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_PRIVACY_POLICY, themeDisplay);
			String disclaimerJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_DISCLAIMER, themeDisplay);
			String registerUrl = NewRegistrationUtil.getRegisterUrl(renderRequest);
			String loginUrl = NewRegistrationUtil.getLoginUrl(renderRequest);

			//get from session
			PortletSession psession = renderRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			RegisterDto dto = new RegisterDto();
			if(sessionVal !=null) {
				// If the stored value is not a RegisterDto, the cast fails and dto stays the fresh
				// object, whose step is 0, so the check below then compares 0 against the OTP
				// step.
				try {
					dto = (RegisterDto) sessionVal;
				}catch (Exception e) {
					//dto remains a new object
				}
			}else {
				throw new RegisterException("no-active-registration");
			}
			
			//check: not forward from browser, page should be in sequence
			//check current step
			if(dto.getCurrentStep() != NewRegistrationConstants.STEP_REGIS_OTP) {
				throw new Exception("Using Forward Browser");
			}
			
			dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_OTP);
			//save in session
			psession.setAttribute(NewRegistrationConstants.SESSION_REGIS,dto,PortletSession.APPLICATION_SCOPE);
			
			//Data for Paramater Part
			renderRequest.setAttribute("authToken", authToken);
			renderRequest.setAttribute("termsCondsJa", termsCondsJa);
			renderRequest.setAttribute("disclaimerJa", disclaimerJa);
			renderRequest.setAttribute("registerUrl", registerUrl);
			// Unlike the phone and ID pages, which ask NewRegistrationUtil for the timeout, this
			// page takes it from the value stored in the registration object.
			renderRequest.setAttribute("fstExpTimeout", dto.getExpiredTimeoutOtp());
			renderRequest.setAttribute("loginUrl", loginUrl);
			
			//Data for Body part
			renderRequest.setAttribute("dto", dto);
			// The JSP receives the masked form of phoneEntered with a leading plus sign, never the
			// raw number.
			renderRequest.setAttribute("phoneEntered", "+".concat(NewRegistrationUtil.maskingNumber(dto.getPhoneEntered())));
			// True only when two or more numbers are stored. If phoneNumbers was never set, the
			// size call throws and the catch returns the error page.
			renderRequest.setAttribute("isMultiPhone", dto.getPhoneNumbers().size() > 1);
			// The stored typeForm chooses which form the phone link is built for; the ID render
			// sets it to the KTP type.
			renderRequest.setAttribute("urlPhone", NewRegistrationUtil.getRegisWithPhoneUrl(renderRequest,dto.getTypeForm()));
			
			redirectUrl =NewRegistrationConstants.REGIS_OTP_JSP;
			
			log.info("=== RegisOtpRender End ===");
		}catch(Exception e) {
			log.error("Error While Rendering RegisOtpRender : "+e.getLocalizedMessage());
			redirectUrl = "/error.jsp";
		}
		return redirectUrl;
	}

}
