// Part of the portal stand-in (see README): Liferay Portal 7.2 is served by no registry, so this boots
// the pieces of it that the module reaches (service registry, OSGi framework, portal utilities and
// services), registers the module's components from its DS descriptors as the portal's DS runtime
// does, and initialises the portlet that they name.
package portal.standin;

import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.pwd.Toolkit;
import com.liferay.portal.kernel.servlet.BrowserSniffer;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockMutableRenderParameters;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.WeakHashMap;
import java.util.jar.Manifest;

import javax.portlet.Portlet;
import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.PortletRequestWrapper;
import javax.portlet.filter.PortletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.springframework.core.io.DefaultResourceLoader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalHost {

	public static final String PORTAL_URL = "http://localhost:8080";

	/** The public page of the guest site that holds the portlet. */
	public static final String PAGE_URL = PORTAL_URL + "/web/guest/register";

	public static final long PLID = 20140L;

	private static PortalHost instance;

	/** The servlet request and response behind each portlet request and response of a call. */
	static final Map<Object, Object> servletOf = Collections.synchronizedMap(new WeakHashMap<>());

	final String portletName;

	final Portlet portlet;

	final Collection<PortletFilter> filters;

	final PortletContext portletContext;

	final LiferayPortletConfig portletConfig;

	/** Boots the portal stand-in once per JVM (the portal's registries are static) and starts the module. */
	public static synchronized PortalHost start(String bundleSymbolicName) throws Exception {
		if (instance == null) {
			instance = new PortalHost(bundleSymbolicName);
		}

		return instance;
	}

	private PortalHost(String bundleSymbolicName) throws Exception {
		showModifiersField();

		Registry registry = new BasicRegistryImpl();

		RegistryUtil.setRegistry(registry);
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(
			Beans.proxy(ServiceTrackerMapFactory.class, new ServiceMaps(registry)));

		Map<String, String> felixConfig = new HashMap<>();
		felixConfig.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

		Framework framework = new FrameworkFactory().newFramework(felixConfig);

		framework.start();
		SystemBundle.bundle = framework;
		framework.getBundleContext().registerService(
			JournalArticleLocalService.class, new PortalServices.JournalArticles(), null);

		// Every portal property reads as null here, where the portal loads them from its
		// properties files.
		PropsUtil.setProps(Beans.of(Props.class));
		new PortalUtil().setPortal(Beans.proxy(Portal.class, new PortalAnswers()));
		new JSONFactoryUtil().setJSONFactory(Beans.proxy(JSONFactory.class, new JSONAnswers()));
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new HtmlUtil().setHtml(new HtmlImpl());
		new PortletURLFactoryUtil().setPortletURLFactory(Beans.proxy(PortletURLFactory.class, new Beans() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return method.getName().equals("create")
					? Beans.proxy(LiferayPortletURL.class, new URLAnswers((String) args[1], (String) args[args.length - 1]))
					: super.invoke(proxy, method, args);
			}
		}));
		// Browser sniffing, expando bridges and resource actions answer only defaults here, such
		// as false or null.
		new BrowserSnifferUtil().setBrowserSniffer(Beans.of(BrowserSniffer.class));
		new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(Beans.of(ExpandoBridgeFactory.class));
		new ResourceActionsUtil().setResourceActions(Beans.of(ResourceActions.class));

		Map<String, Object> beans = PortalServices.beans();

		// Portal beans are found only by name, in the map PortalServices builds.
		PortalBeanLocatorUtil.setBeanLocator(Beans.proxy(BeanLocator.class, new Beans() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("locate") && args[0] instanceof String) {
					return beans.get(args[0]);
				}

				return method.getName().equals("getClassLoader") ? PortalHost.class.getClassLoader()
					: super.invoke(proxy, method, args);
			}
		}));
		registry.registerService(Toolkit.class, new PortalServices.PasswordToolkit());

		portletContext = new MockPortletContext("classpath:META-INF/resources", new DefaultResourceLoader()) {

			@Override
			public PortletRequestDispatcher getRequestDispatcher(String path) {
				// Only JSPs on the classpath get a dispatcher; any other path gets null.
				return path.endsWith(".jsp") && PortalHost.class.getResource("/META-INF/resources" + path) != null
					? super.getRequestDispatcher(path) : null;
			}
		};

		Map<String, Object> portletProperties = activateComponents(registry, bundleSymbolicName);

		portletName = (String) portletProperties.get("javax.portlet.name");

		String filter = "(javax.portlet.name=" + portletName + ")";

		portlet = registry.getServices(Portlet.class, ofType(Portlet.class, filter)).iterator().next();
		filters = registry.getServices(PortletFilter.class, ofType(PortletFilter.class, filter));

		portletConfig = portletConfig(portletProperties);
		portlet.init(portletConfig);
	}

	/** The registry's lookups by class do not filter by class themselves. */
	private static String ofType(Class<?> type, String filter) {
		return "(&(objectClass=" + type.getName() + ")" + filter + ")";
	}

	/**
	 * Liferay 7.2 runs on Java 8 and 11; its petra-reflect reads Field.modifiers, which Java 12 and later
	 * hide from reflection. This lifts that hiding (with the --add-opens in .mvn/jvm.config) before the
	 * portal's classes load.
	 */
	private static void showModifiersField() throws Exception {
		Method declaredFields = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);

		declaredFields.setAccessible(true);

		for (Field field : (Field[]) declaredFields.invoke(Class.forName("jdk.internal.reflect.Reflection"), false)) {
			if (field.getName().equals("fieldFilterMap")) {
				field.setAccessible(true);
				field.set(null, new HashMap<>());
			}
		}
	}

	/**
	 * Creates and registers every component that the bundle's manifest lists under Service-Component,
	 * with its services and properties; answers the properties of the portlet component.
	 */
	private static Map<String, Object> activateComponents(Registry registry, String bundleSymbolicName) throws Exception {
		Map<String, Object> portletProperties = null;
		Enumeration<URL> manifests = PortalHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");

		while (manifests.hasMoreElements()) {
			Manifest manifest;

			try (InputStream in = manifests.nextElement().openStream()) {
				manifest = new Manifest(in);
			}

			if (!bundleSymbolicName.equals(manifest.getMainAttributes().getValue("Bundle-SymbolicName"))) {
				continue;
			}

			for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
				Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(PortalHost.class.getResourceAsStream("/" + descriptor.trim())).getDocumentElement();

				Map<String, Object> properties = new HashMap<>();
				NodeList nodes = component.getElementsByTagName("property");

				for (int i = 0; i < nodes.getLength(); i++) {
					Element property = (Element) nodes.item(i);
					String value = property.hasAttribute("value") ? property.getAttribute("value") : property.getTextContent().trim();

					properties.put(property.getAttribute("name"), value.contains("\n") ? value.split("\\s*\n\\s*") : value);
				}

				nodes = component.getElementsByTagName("provide");

				String[] services = new String[nodes.getLength()];

				for (int i = 0; i < services.length; i++) {
					services[i] = ((Element) nodes.item(i)).getAttribute("interface");
				}

				Element implementation = (Element) component.getElementsByTagName("implementation").item(0);
				// Each component is built by its no-argument constructor and registered at once:
				// no references are bound and no activate method runs, unlike a DS runtime.
				Object instance = Class.forName(implementation.getAttribute("class")).getDeclaredConstructor().newInstance();

				registry.registerService(services, instance, properties);

				if (instance instanceof Portlet) {
					portletProperties = properties;
				}
			}
		}

		if (portletProperties == null) {
			throw new IllegalStateException("No portlet component in bundle " + bundleSymbolicName +
				" (build it with mvn process-classes)");
		}

		return portletProperties;
	}

	private LiferayPortletConfig portletConfig(Map<String, Object> properties) {
		Map<String, String> initParams = new HashMap<>();

		properties.forEach((key, value) -> {
			if (key.startsWith("javax.portlet.init-param.")) {
				initParams.put(key.substring("javax.portlet.init-param.".length()), String.valueOf(value));
			}
		});

		String bundleName = (String) properties.get("javax.portlet.resource-bundle");

		return Beans.proxy(LiferayPortletConfig.class, new Beans() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				switch (method.getName()) {
					case "getInitParameter":
						return initParams.get(args[0]);
					case "getInitParameterNames":
						return Collections.enumeration(initParams.keySet());
					case "getResourceBundle":
						return ResourceBundle.getBundle(bundleName, (Locale) args[0]);
					default:
						return super.invoke(proxy, method, args);
				}
			}
		}, "PortletName", portletName, "PortletId", portletName, "PortletContext", portletContext);
	}

	/** The calls the module makes on Portal; defaults for the rest. */
	private class PortalAnswers extends Beans {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Fixed values stand for the request's company, URLs and paths.
			// getOriginalServletRequest and escapeRedirect return their argument unchanged, where
			// the portal unwraps the request and checks the redirect.
			switch (method.getName()) {
				case "getHttpServletRequest":
				case "getHttpServletResponse":
					return servletOf.get(unwrap(args[0]));
				case "getOriginalServletRequest":
				case "escapeRedirect":
					return args[0];
				case "getPortletId":
					return portletName;
				case "getLiferayPortletRequest":
					return Beans.of(LiferayPortletRequest.class, "PortletName", portletName, "Plid", PLID);
				case "getCompanyId":
					return PortalServices.COMPANY_ID;
				case "getPortalURL":
					return PORTAL_URL;
				case "getPathFriendlyURLPublic":
					return "/web";
				case "getPathFriendlyURLPrivateGroup":
					return "/group";
				case "getPathMain":
					return "/c";
				default:
					return super.invoke(proxy, method, args);
			}
		}

		private Object unwrap(Object object) {
			while (object instanceof PortletRequestWrapper || object instanceof PortletResponseWrapper) {
				object = object instanceof PortletRequestWrapper ? ((PortletRequestWrapper) object).getRequest()
					: ((PortletResponseWrapper) object).getResponse();
			}

			return object;
		}
	}

	/** A portlet URL on the portlet's page that the launcher can open. */
	private static class URLAnswers extends Beans {

		private final MockMutableRenderParameters parameters = new MockMutableRenderParameters();

		private final String portletId;

		private final String lifecycle;

		URLAnswers(String portletId, String lifecycle) {
			this.portletId = portletId;
			this.lifecycle = lifecycle;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
				case "getRenderParameters":
					return parameters;
				case "toString": {
					// Parameter names go into the URL sorted and without the portlet namespace
					// that the portal's URLs put before them, with only the values URL-encoded.
					StringBuilder url = new StringBuilder(PAGE_URL).append("?p_p_id=").append(portletId)
						.append("&p_p_lifecycle=").append(PortletRequest.ACTION_PHASE.equals(lifecycle) ? 1
							: PortletRequest.RESOURCE_PHASE.equals(lifecycle) ? 2 : 0);

					for (String name : new java.util.TreeSet<>(parameters.getNames())) {
						for (String value : parameters.getValues(name)) {
							url.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
						}
					}

					return url.toString();
				}
				default:
					return super.invoke(proxy, method, args);
			}
		}
	}

	/**
	 * Service maps keyed by what a mapper emits for each service reference, looked up in the registry
	 * at each call; the registry API ships no factory of its own.
	 */
	private static class ServiceMaps extends Beans {

		private final Registry registry;

		ServiceMaps(Registry registry) {
			this.registry = registry;
		}

		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (!method.getName().equals("openSingleValueMap") || args.length != 3) {
				return super.invoke(proxy, method, args);
			}

			Class<?> type = (Class<?>) args[0];
			String filter = ofType(type, (String) args[1]);
			ServiceReferenceMapper mapper = (ServiceReferenceMapper) args[2];

			return Beans.proxy(ServiceTrackerMap.class, new Beans() {

				@Override
				public Object invoke(Object map, Method mapMethod, Object[] mapArgs) throws Throwable {
					// The map is rebuilt from the registry on every call rather than tracking
					// services, and a key mapped twice keeps the first service found.
					Map<Object, Object> services = new HashMap<>();

					for (ServiceReference reference : registry.getServiceReferences(type, filter)) {
						mapper.map(reference, key -> services.putIfAbsent(key, registry.getService(reference)));
					}

					switch (mapMethod.getName()) {
						case "getService":
							return services.get(mapArgs[0]);
						case "containsKey":
							return services.containsKey(mapArgs[0]);
						case "keySet":
							return services.keySet();
						default:
							return super.invoke(map, mapMethod, mapArgs);
					}
				}
			});
		}
	}

	/** JSON objects and arrays of portal-impl; the factory of portal-impl needs a whole portal. */
	private static class JSONAnswers extends Beans {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			int count = args == null ? 0 : args.length;

			// Only createJSONObject and createJSONArray, with no argument or one string, are
			// answered; other factory methods get defaults.
			switch (method.getName() + count) {
				case "createJSONObject0":
					return new JSONObjectImpl();
				case "createJSONObject1":
					return new JSONObjectImpl((String) args[0]);
				case "createJSONArray0":
					return new JSONArrayImpl();
				case "createJSONArray1":
					return new JSONArrayImpl((String) args[0]);
				default:
					return super.invoke(proxy, method, args);
			}
		}
	}

	/** Tells OSGi's FrameworkUtil that classes outside bundles belong to the system bundle. */
	public static class SystemBundle implements FrameworkUtilHelper {

		static volatile Bundle bundle;

		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			// Every class, inside a bundle or not, gets the one framework started at boot.
			return Optional.ofNullable(bundle);
		}
	}
}
