// Stand-in for the maker's common API module (not served by any registry): texts from the
// portlet's content.Language bundle, and the dev switch (system property "amfscp.dev", off by
// default).
package api.common.amfscp.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class CommonUtil {

	public static String getMessage(String key, String[] arguments, Locale locale, String portletName) {
		String text;

		try {
			text = ResourceBundle.getBundle("content.Language", locale == null ? Locale.getDefault() : locale)
				.getString(key);
		}
		catch (MissingResourceException | NullPointerException e) {
			text = key;
		}

		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				text = text.replace("{" + i + "}", String.valueOf(arguments[i]));
			}
		}

		return text;
	}

	public static boolean isDev(PortletRequest request) {
		return Boolean.getBoolean("amfscp.dev");
	}
}
