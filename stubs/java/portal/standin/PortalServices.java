// Part of the portal stand-in (see README): the portal's data in memory (users, roles, the default
// password policy, the site and its web content) and the portal services the module calls, built on
// the kernel's service wrappers with only the called methods answered.
package portal.standin;

import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.model.JournalArticleWrapper;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.pwd.Toolkit;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceWrapper;
import com.liferay.portal.kernel.service.PasswordPolicyLocalService;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceWrapper;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceWrapper;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the portal's in-memory users, roles, role and group memberships and one guest site, and
 * serves portal services that answer only their overridden calls from that shared data.
 */
public class PortalServices {

	public static final long COMPANY_ID = 20097L;

	public static final long GUEST_GROUP_ID = 20121L;

	private static final AtomicLong counter = new AtomicLong(30000L);

	private static final Map<String, User> users = new ConcurrentHashMap<>();

	private static final Map<String, Role> roles = new ConcurrentHashMap<>();

	private static final Map<Long, Set<Long>> members = new ConcurrentHashMap<>();

	private static final Group guestGroup = Beans.of(Group.class, "GroupId", GUEST_GROUP_ID, "CompanyId", COMPANY_ID,
		"Name", "Guest", "FriendlyURL", "/guest");

	private static final PasswordPolicy defaultPasswordPolicy = Beans.of(PasswordPolicy.class, "PasswordPolicyId",
		counter.incrementAndGet(), "CompanyId", COMPANY_ID, "Name", "Default Password Policy", "DefaultPolicy", true,
		"CheckSyntax", true, "MinLength", 8);

	static {
		for (String name : new String[] {"Customer", "Customer Guest"}) {
			roles.put(name, Beans.of(Role.class, "RoleId", counter.incrementAndGet(), "CompanyId", COMPANY_ID, "Name", name));
		}
	}

	/** A portal user with the given screen name and role; an existing user is returned as is. */
	public static User addUser(String screenName, String roleName) {
		return users.computeIfAbsent(screenName, key -> {
			long userId = counter.incrementAndGet();

			members(roles.get(roleName).getRoleId()).add(userId);

			return Beans.of(User.class, "UserId", userId, "PrimaryKey", userId, "CompanyId", COMPANY_ID, "GroupId",
				counter.incrementAndGet(), "ScreenName", key);
		});
	}

	public static User fetchUser(String screenName) {
		return screenName == null ? null : users.get(screenName);
	}

	private static Set<Long> members(long roleOrGroupId) {
		return members.computeIfAbsent(roleOrGroupId, key -> ConcurrentHashMap.newKeySet());
	}

	/** The beans that PortalBeanLocatorUtil hands out, by interface name. */
	static Map<String, Object> beans() {
		Map<String, Object> beans = new HashMap<>();

		// Each wrapper is built on a null service, so any method it does not override throws
		// NullPointerException instead of doing what the portal's service does.
		beans.put(UserLocalService.class.getName(), new UserLocalServiceWrapper(null) {

			@Override
			public User fetchUserByScreenName(long companyId, String screenName) {
				return companyId == COMPANY_ID ? PortalServices.fetchUser(screenName) : null;
			}

			@Override
			public boolean hasRoleUser(long roleId, long userId) {
				return members(roleId).contains(userId);
			}

			@Override
			public void addRoleUser(long roleId, long userId) {
				members(roleId).add(userId);
			}

			@Override
			public void deleteRoleUser(long roleId, long userId) {
				members(roleId).remove(userId);
			}

			@Override
			public boolean hasGroupUser(long groupId, long userId) {
				return members(groupId).contains(userId);
			}

			@Override
			public void addGroupUser(long groupId, long userId) {
				members(groupId).add(userId);
			}
		});
		beans.put(RoleLocalService.class.getName(), new RoleLocalServiceWrapper(null) {

			@Override
			public Role fetchRole(long companyId, String name) {
				return companyId == COMPANY_ID ? roles.get(name) : null;
			}
		});
		beans.put(PasswordPolicyLocalService.class.getName(), new PasswordPolicyLocalServiceWrapper(null) {

			@Override
			public PasswordPolicy getDefaultPasswordPolicy(long companyId) {
				// The same policy comes back for any companyId, whereas the portal looks up that
				// company's default policy.
				return defaultPasswordPolicy;
			}
		});
		beans.put(GroupLocalService.class.getName(), new GroupLocalServiceWrapper(null) {

			@Override
			public Group getGroup(long groupId) throws PortalException {
				if (groupId != GUEST_GROUP_ID) {
					// The portal throws NoSuchGroupException for a missing group; this stub throws
					// plain PortalException, so catch blocks for NoSuchGroupException will not
					// match.
					throw new PortalException("No group " + groupId);
				}

				return guestGroup;
			}
		});
		beans.put(PortletLocalService.class.getName(), new PortletLocalServiceWrapper(null) {

			@Override
			public PortletApp getPortletApp(String servletContextName) {
				return Beans.of(PortletApp.class, "ServletContextName", servletContextName, "WARFile", true);
			}
		});

		return beans;
	}

	/** Web content of the site: the article with a URL title is stubs-data/URL_TITLE.xml. */
	static class JournalArticles extends JournalArticleLocalServiceWrapper {

		JournalArticles() {
			super(null);
		}

		@Override
		public JournalArticle getArticleByUrlTitle(long groupId, String urlTitle) throws PortalException {
			InputStream xml = groupId == GUEST_GROUP_ID && urlTitle.matches("[a-z0-9-]+")
				? PortalServices.class.getResourceAsStream("/stubs-data/" + urlTitle + ".xml") : null;

			if (xml == null) {
				throw new NoSuchArticleException("No article with URL title " + urlTitle + " in group " + groupId);
			}

			try (Scanner scanner = new Scanner(xml, StandardCharsets.UTF_8.name())) {
				String content = scanner.useDelimiter("\\A").next();

				return new JournalArticleWrapper(null) {

					@Override
					public String getContent() {
						return content;
					}
				};
			}
		}
	}

	/** The password toolkit behind PwdToolkitUtil: the policy's syntax rules (minimum length). */
	static class PasswordToolkit implements Toolkit {

		@Override
		public String generate(PasswordPolicy passwordPolicy) {
			throw new UnsupportedOperationException("Password generation is not part of this stand-in");
		}

		@Override
		public void validate(long userId, String password1, String password2, PasswordPolicy passwordPolicy)
			throws PortalException {

			// password2 is ignored and only the minimum length is checked, whereas the portal's
			// toolkit also rejects passwords that do not match.
			if (passwordPolicy.isCheckSyntax() && password1.length() < passwordPolicy.getMinLength()) {
				throw new UserPasswordException.MustBeLonger(userId, passwordPolicy.getMinLength());
			}
		}

		@Override
		public void validate(String password1, String password2, PasswordPolicy passwordPolicy)
			throws PortalException {

			validate(0, password1, password2, passwordPolicy);
		}
	}
}
