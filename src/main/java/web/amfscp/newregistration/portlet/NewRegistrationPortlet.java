package web.amfscp.newregistration.portlet;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.util.NewRegistrationUtil;

/**
 * The registration portlet on the page /register. Its steps are the render, resource and action
 * commands registered under its name; the default view is the landing page.
 */
@Component(
		immediate = true,
		property = {
				"com.liferay.portlet.display-category=" + NewRegistrationPortletKeys.CATEGORY,
				"javax.portlet.display-name=" + NewRegistrationPortletKeys.DISPLAY_NAME,
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=/view.jsp",
				"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
				"javax.portlet.resource-bundle=content.Language"
		},
		service = Portlet.class
)
public class NewRegistrationPortlet extends MVCPortlet {

	/**
	 * Landing page: the one-time error left by redirectErrorToDefault, the one-time success after the
	 * password was set, and the links into the policy and KTP forms.
	 */
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		NewRegistrationUtil.renderSessionError(renderRequest);

		boolean successRegis = NewRegistrationUtil.removeSession(renderRequest, renderRequest.getPortletSession(),
				NewRegistrationConstants.SESSION_SUCCESS_REGIS); // One-Time only

		renderRequest.setAttribute("successRegis", successRegis);
		renderRequest.setAttribute("regisWithPolicyUrl", NewRegistrationUtil.getRegisWithPolicyUrl(renderRequest));
		renderRequest.setAttribute("regisWithIdUrl", NewRegistrationUtil.getRegisWithIdUrl(renderRequest));

		super.doView(renderRequest, renderResponse);
	}
}
