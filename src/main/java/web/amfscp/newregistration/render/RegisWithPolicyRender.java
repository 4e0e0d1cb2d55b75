/*
 * Prepares the registration-by-policy page. It runs the shared security check and gathers the CSRF
 * token, two web-content texts, the register and login URLs and two OTP timeouts, then exposes
 * them to the JSP as request attributes. It also reuses or creates the RegisterDto kept in the
 * application-scoped portlet session under SESSION_REGIS. It marks that dto as being on the policy
 * step with the policy form type and writes it back, so the resource commands of the same flow
 * read the same object.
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

@Component(
		immediate = true,
		property = {
			"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
			"mvc.command.name=" + NewRegistrationConstants.REGIS_WITH_POLICY_RENDER
		},
		service = MVCRenderCommand.class
	)
public class RegisWithPolicyRender implements MVCRenderCommand{
	private static Log log = LogFactoryUtil.getLog(RegisWithPolicyRender.class);
	
	// Returns REGIS_WITH_POLICY_JSP whether or not a step throws, so the page is still shown with
	// whatever attributes were set before the failure.
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		try {
			log.info("=== RegisWithPolicyRender Start ===");
			// Runs first, so a failing check throws before any session state is touched and ends
			// in the catch below.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
            ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
            String authToken = CSRFValidationUtil.authToken(renderRequest);
            // The terms text shown on the page is loaded from the privacy-policy web content, and
            // the disclaimer from a separate title; both lookups go through the current
            // ThemeDisplay.
            String termsCondsJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_PRIVACY_POLICY, themeDisplay);
            String disclaimerJa = NewRegistrationUtil.getWebContentByTitle(NewRegistrationConstants.URLTITLE_DISCLAIMER, themeDisplay);
            String registerUrl = NewRegistrationUtil.getRegisterUrl(renderRequest);
            String loginUrl = NewRegistrationUtil.getLoginUrl(renderRequest);
            // The true and false arguments select two OTP expiry values, passed to the JSP as
            // fstExpTimeout and expTimeout; the first-send OTP resource uses the true value and
            // the resend resource uses the false one.
            int fstExpTimeout = NewRegistrationUtil.getOtpExpiredTime(true);
            int expTimeout = NewRegistrationUtil.getOtpExpiredTime(false);
            
            PortletSession psession = renderRequest.getPortletSession();
    		Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
    		log.info("sessionVal " + sessionVal);
    		RegisterDto dto = new RegisterDto();
    		// A session value that is not a RegisterDto makes the cast throw, and the empty catch
    		// then keeps the fresh dto, so the page always works with a non-null dto.
    		if (sessionVal != null) {
        		try {
    				dto = (RegisterDto) sessionVal;
    			} catch (Exception e) {
    				
    			}
        	}
    			
    		dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_WITH_POLICY);
    		dto.setTypeForm(NewRegistrationConstants.TYPE_POLICY);
    		// Written back even when the dto came from the session, which also stores a newly
    		// created dto on the first visit.
    		psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);

            renderRequest.setAttribute("authToken", authToken);
            renderRequest.setAttribute("termsCondsJa", termsCondsJa);
            renderRequest.setAttribute("disclaimerJa", disclaimerJa);
            renderRequest.setAttribute("registerUrl", registerUrl);
            renderRequest.setAttribute("fstExpTimeout", fstExpTimeout);
            renderRequest.setAttribute("expTimeout", expTimeout);
            renderRequest.setAttribute("loginUrl", loginUrl);
            renderRequest.setAttribute("dto", dto);
			log.info("=== RegisWithPolicyRender End ===");

		} catch (Exception e) {
			// Only the localized message is logged here, without the stack trace.
			log.error("Error While Rendering RegisWithPolicyRender : " + e.getLocalizedMessage());
		}
		
		return NewRegistrationConstants.REGIS_WITH_POLICY_JSP;
	}
}
