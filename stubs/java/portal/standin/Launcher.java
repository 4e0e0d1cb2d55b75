// Part of the portal stand-in (see README): the program's start. One browser session on the portal
// stand-in; typed commands open a URL that the program printed, or send a render, resource or action
// request with name=value parameters, as a guest or signed in, and print what came back.
package portal.standin;

import api.common.amfscp.util.CommonUtil;

import com.liferay.portal.kernel.model.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads commands from standard input until quit or end of input. Each command becomes one request
 * on a single Browser, and the program prints the view, new request attributes, error messages,
 * body or redirect. A failed command prints FAILED and the loop goes on.
 */
public class Launcher {

	private static final String HELP = String.join("\n",
		"Commands (parameters as name=value, no spaces in a value):",
		"  open URL                      open a URL that was printed (render, resource or action)",
		"  render [name=value ...]       the portlet's view (mvcRenderCommandName=... for a step)",
		"  resource ID [name=value ...]  a resource request (generateOtp, resendOtp, verifyOtp, resetResource)",
		"  action NAME [name=value ...]  an action request (regisPasswordAction)",
		"  signin SCREEN_NAME | signout  browse signed in as a portal user, or as a guest again",
		"  help | quit",
		"The pages' forms always send the authToken they were given; it is added when not typed.");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");

		Browser browser = new Browser(PortalHost.start("web.amfscp.newregistration"));

		LogManager.getLogManager().readConfiguration(); // the JRE's console logging, not portal-impl's
		Launcher launcher = new Launcher(browser, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));

		System.out.println("Portal stand-in started; the portlet is on " + PortalHost.PAGE_URL + "\n" + HELP);

		for (String line; prompt() && (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				launcher.run(line.trim());
			}
			catch (Exception e) {
				System.out.println("FAILED " + e);
			}
		}

		System.exit(0); // ends the OSGi framework's threads too
	}

	private static boolean prompt() {
		System.out.print("> ");
		System.out.flush();

		return true;
	}

	private final Browser browser;

	private final PrintStream out;

	private String authToken;

	public Launcher(Browser browser, PrintStream out) {
		this.browser = browser;
		this.out = out;
	}

	public void run(String line) throws Exception {
		List<String> words = Arrays.asList(line.split("\\s+"));
		String command = words.get(0);
		String target = words.size() > 1 ? words.get(1) : "";
		Browser.Result result;

		switch (command) {
			case "":
				return;
			case "open":
				result = browser.open(target);
				break;
			case "render":
				result = browser.render(parameters(words.subList(1, words.size())));
				break;
			case "resource":
				result = browser.resource(target, parameters(words.subList(2, words.size())));
				break;
			case "action":
				result = browser.action(target, parameters(words.subList(2, words.size())));
				break;
			case "signin": {
				User user = PortalServices.fetchUser(target);

				out.println(user == null ? "No portal user " + target : "Signed in as " + target);
				browser.signIn(user);

				return;
			}
			case "signout":
				browser.signIn(null);
				out.println("Browsing as a guest");

				return;
			default:
				out.println(HELP);

				return;
		}

		print(result);
	}

	private Map<String, String> parameters(List<String> words) {
		Map<String, String> parameters = new LinkedHashMap<>();

		for (String word : words) {
			String[] nameValue = word.split("=", 2);

			parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}

		if (authToken != null) {
			parameters.putIfAbsent("authToken", authToken);
		}

		return parameters;
	}

	private void print(Browser.Result result) {
		// The first authToken seen in the attributes or body is kept and added to later requests
		// unless typed, standing in for the hidden field the page's form would carry.
		Matcher token = Pattern.compile("authToken( = |=)([\\w-]+)").matcher(result.attributes + " " + result.body);

		if (token.find()) {
			authToken = token.group(2);
		}

		if (result.view != null) {
			out.println("VIEW " + result.view);
		}

		result.attributes.forEach((name, value) -> out.println("  " + name + " = " + value));

		for (String key : result.errors) {
			out.println("ERROR " + key + ": " + CommonUtil.getMessage(key, null, Locale.US, null));
		}

		if (result.body != null) {
			out.println("BODY " + result.body);
		}

		if (result.redirect != null) {
			out.println("REDIRECT " + result.redirect);
		}

		if (result.view == null && result.body == null && result.redirect == null) {
			out.println("(no view, no body and no redirect)");
		}
	}
}
