// Stand-in for the maker's common API module (not served by any registry): the base URL of the
// current site's pages, public or private.
package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

public class SiteURLUtil {

	public static String getBasePath(PortletRequest request, boolean isPrivate) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);

		String friendlyPath = isPrivate
			? themeDisplay.getPathFriendlyURLPrivateGroup() : themeDisplay.getPathFriendlyURLPublic();

		return themeDisplay.getPortalURL() + friendlyPath + themeDisplay.getSiteGroup().getFriendlyURL();
	}
}
