// Part of the portal stand-in (see README): one browser session on the portal. It sends render,
// resource and action requests to the portlet as the portal does (actions through the portlet's
// action filters, then the page when an action sends no redirect) and tells what came back: the
// included view with its request attributes and session errors, the response body, or the redirect.
package portal.standin;

import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutTypePortlet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionParameters;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortalContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.portlet.ActionParameters;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.PortletFilter;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Calls the portlet directly, with mock portlet and servlet requests that share one session,
 * instead of going through a servlet container and the portal's request pipeline.
 */
public class Browser {

	private final PortalHost host;

	private final MockHttpSession httpSession = new MockHttpSession();

	private final MockPortletSession portletSession;

	private User user;

	public Browser(PortalHost host) {
		this.host = host;
		portletSession = new MockPortletSession(host.portletContext);
	}

	/** Signs in as a portal user (null: back to guest). */
	public void signIn(User user) {
		this.user = user;
	}

	/** What the portal answered to one request. */
	public static class Result {

		public String view;

		public final Map<String, Object> attributes = new TreeMap<>();

		public final List<String> errors = new ArrayList<>();

		public String body;

		public String redirect;
	}

	/** Opens a URL of the portlet's page: a render, resource or action request by its p_p_lifecycle. */
	public Result open(String url) throws Exception {
		URI uri = URI.create(url);

		if (!url.startsWith(PortalHost.PAGE_URL) || !uri.getPath().equals(URI.create(PortalHost.PAGE_URL).getPath())) {
			throw new IllegalArgumentException("This stand-in serves only the page " + PortalHost.PAGE_URL);
		}

		Map<String, String> parameters = new LinkedHashMap<>();

		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);

				parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}

		String lifecycle = parameters.remove("p_p_lifecycle");

		parameters.remove("p_p_id");

		if ("1".equals(lifecycle)) {
			return action(parameters.remove(ActionRequest.ACTION_NAME), parameters);
		}
		else if ("2".equals(lifecycle)) {
			return resource(parameters.remove("p_p_resource_id"), parameters);
		}

		return render(parameters);
	}

	public Result render(Map<String, String> parameters) throws Exception {
		MockRenderRequest request = new MockRenderRequest(new MockPortalContext(), host.portletContext);
		MockRenderResponse response = new MockRenderResponse();
		Result result = new Result();

		// Render and resource requests reach the portlet without its filters, where the portal
		// would run the render and resource filter chains.
		call(request, response, parameters, () -> host.portlet.render(request, response), result);

		result.view = response.getIncludedUrl();
		result.errors.addAll(SessionErrors.keySet(request));
		SessionErrors.clear(request);

		return result;
	}

	public Result resource(String resourceId, Map<String, String> parameters) throws Exception {
		MockResourceRequest request = new MockResourceRequest(new MockPortalContext(), host.portletContext);
		MockResourceResponse response = new MockResourceResponse();
		Result result = new Result();

		request.setResourceID(resourceId);
		call(request, response, parameters, () -> ((ResourceServingPortlet) host.portlet).serveResource(request, response), result);
		result.body = response.getContentAsString().trim();

		return result;
	}

	public Result action(String actionName, Map<String, String> parameters) throws Exception {
		Map<String, String> all = new LinkedHashMap<>(parameters);

		all.put(ActionRequest.ACTION_NAME, actionName);

		ActionParameters actionParameters = new MockActionParameters() {
			{
				all.forEach((name, value) -> this.parameters.put(name, new String[] {value}));
			}
		};
		MockActionRequest request = new MockActionRequest(new MockPortalContext(), host.portletContext) {

			@Override
			public ActionParameters getActionParameters() {
				return actionParameters;
			}
		};
		MockActionResponse response = new MockActionResponse();
		Result result = new Result();

		call(request, response, all, () -> filterChain(host.filters.iterator()).doFilter(request, response), result);
		result.redirect = response.getRedirectedUrl();

		if (result.redirect == null) { // the portal renders the page, with the render parameters the action set
			Map<String, String> renderParameters = new LinkedHashMap<>();

			response.getRenderParameters().getNames().forEach(
				name -> renderParameters.put(name, response.getRenderParameters().getValue(name)));

			return render(renderParameters);
		}

		result.errors.addAll(SessionErrors.keySet(request));

		return result;
	}

	/** The portlet's action filters, in turn, then the portlet. */
	private FilterChain filterChain(Iterator<PortletFilter> filters) {
		return Beans.proxy(FilterChain.class, new Beans() {

			@Override
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
				if (!method.getName().equals("doFilter") || !(args[0] instanceof ActionRequest)) {
					return super.invoke(proxy, method, args);
				}

				PortletFilter filter = filters.hasNext() ? filters.next() : null;

				while (filter != null && !(filter instanceof ActionFilter)) {
					filter = filters.hasNext() ? filters.next() : null;
				}

				if (filter == null) {
					host.portlet.processAction((ActionRequest) args[0], (ActionResponse) args[1]);
				}
				else {
					((ActionFilter) filter).doFilter((ActionRequest) args[0], (ActionResponse) args[1], (FilterChain) proxy);
				}

				return null;
			}
		});
	}

	private interface PortletCall {

		void run() throws Exception;
	}

	private void call(MockPortletRequest request, MockPortletResponse response, Map<String, String> parameters,
		PortletCall call, Result result) throws Exception {

		// Every request, render and resource included, gets a POST servlet request for the
		// register path with the portlet's parameters unnamespaced, where the portal hands over
		// the browser's own request.
		MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/web/guest/register");
		MockHttpServletResponse httpResponse = new MockHttpServletResponse();

		httpRequest.setSession(httpSession);
		request.setSession(portletSession);
		parameters.forEach(request::setParameter);
		parameters.forEach(httpRequest::setParameter);
		request.setRemoteUser(user == null ? null : String.valueOf(user.getUserId()));
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay());
		request.setAttribute(WebKeys.PORTLET_ID, host.portletName);
		request.setAttribute(JavaConstants.JAVAX_PORTLET_CONFIG, host.portletConfig);

		List<String> hostAttributes = Collections.list(request.getAttributeNames());

		PortalHost.servletOf.put(request, httpRequest);
		PortalHost.servletOf.put(response, httpResponse);

		if (request instanceof ActionRequest) {
			SessionErrors.clear(request); // a new form post: the errors of earlier posts were shown or dropped
		}

		try {
			call.run();
		}
		catch (PortletException e) {
			throw new IllegalStateException("The portlet failed: " + e.getMessage(), e);
		}

		for (String name : Collections.list(request.getAttributeNames())) {
			if (!hostAttributes.contains(name) && !name.contains("MVC_PATH")) {
				result.attributes.put(name, request.getAttribute(name));
			}
		}

		result.redirect = httpResponse.getRedirectedUrl();
	}

	private ThemeDisplay themeDisplay() throws Exception {
		// Each request gets the same theme display, US English in UTC on one guest-site page,
		// where the portal builds it from the request's user, site, layout and settings.
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(Beans.of(Company.class, "CompanyId", PortalServices.COMPANY_ID, "WebId", "liferay.com"));
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setLanguageId("en_US");
		themeDisplay.setTimeZone(TimeZone.getTimeZone("UTC"));
		themeDisplay.setSignedIn(user != null);
		themeDisplay.setUser(user != null ? user : Beans.of(User.class, "DefaultUser", true, "CompanyId",
			PortalServices.COMPANY_ID));
		themeDisplay.setPortalURL(PortalHost.PORTAL_URL);
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		themeDisplay.setSiteGroupId(PortalServices.GUEST_GROUP_ID);
		themeDisplay.setScopeGroupId(PortalServices.GUEST_GROUP_ID);
		themeDisplay.setPlid(PortalHost.PLID);
		themeDisplay.setLayout(Beans.of(Layout.class, "Plid", PortalHost.PLID, "GroupId", PortalServices.GUEST_GROUP_ID,
			"FriendlyURL", "/register", "Type", "portlet"));
		themeDisplay.setLayoutTypePortlet(Beans.proxy(LayoutTypePortlet.class, new Beans() {

			@Override
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
				// Reports only this portlet as placed on the page.
				return method.getName().equals("hasPortletId") ? host.portletName.equals(args[0])
					: super.invoke(proxy, method, args);
			}
		}));

		return themeDisplay;
	}
}
