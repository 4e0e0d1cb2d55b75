// Stand-in for the maker's single-login server (not served by any registry): sets the password of
// a portal login.
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.User;

import portal.standin.PortalServices;

public class SingleLoginApiUtil {

	public static JSONObject newResetPassword(String userName, String password) {
		User user = PortalServices.fetchUser(userName);

		if (user == null) {
			return OnlineRegisterApiUtil.reply("404", "User " + userName + " not found", null);
		}

		user.setPassword(password);

		return OnlineRegisterApiUtil.reply("200", "OK", null);
	}
}
