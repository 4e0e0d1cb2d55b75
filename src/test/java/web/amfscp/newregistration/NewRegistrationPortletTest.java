/*
 * Runs the registration end to end through a Browser on a PortalHost started once for the class. A
 * test opens the landing page, follows one of its form links, posts the resource commands
 * generateOtp, resendOtp, verifyOtp and resetResource, then the regisPasswordAction action, and
 * checks views, page attributes, JSON replies and the users created. The OTP a customer would get
 * by SMS is read back from EmmaTokenApiUtil's log, whose records a handler copies into smsLog.
 * Every request carries authToken, taken from the last form rendered in the test's Browser. The
 * OTP server and the customer registry keep their data in static fields, so passwords set and OTPs
 * sent by one test are still there for the tests after it.
 */
package web.amfscp.newregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import api.impl.amfscp.EmmaTokenApiUtil;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.standin.Browser;
import portal.standin.PortalHost;
import portal.standin.PortalServices;

/**
 * The steps of the registration, run as the launcher runs them: a browser session on the portal
 * stand-in that opens the printed URLs and posts the forms' parameters.
 */
public class NewRegistrationPortletTest {

	/**
	 * Raw messages of the OTP server's log, in the order logged, filled for the whole class;
	 * lastOtp and smsTo search it. A CopyOnWriteArrayList lets a test iterate or stream it while
	 * the handler appends.
	 */
	private static final List<String> smsLog = new CopyOnWriteArrayList<>();

	/**
	 * Held in a static field because the JDK LogManager keeps loggers only weakly; without a
	 * strong reference the logger, and the handler added to it, could be collected and SMS lines
	 * lost.
	 */
	private static final Logger otpServerLog = Logger.getLogger(EmmaTokenApiUtil.class.getName());

	/**
	 * Raw messages logged under the portlet's package, used to check that no OTP or identity
	 * number reaches the log.
	 */
	private static final List<String> portletLog = new CopyOnWriteArrayList<>();

	/**
	 * Handlers on a parent logger also receive the records of its child loggers, so records of
	 * loggers named below this package arrive here too.
	 */
	private static final Logger portletLogger = Logger.getLogger("web.amfscp.newregistration");

	private static PortalHost host;

	private Browser browser;

	/**
	 * Token of the current browser session, read from the last form rendered; parameters() adds it
	 * to every resource and action, and a test overwrites it to see a request refused.
	 */
	private String authToken;

	@BeforeClass
	public static void startPortal() throws Exception {
		host = PortalHost.start("web.amfscp.newregistration");

		// Added once, so the lists keep the messages of earlier tests as well; lastOtp therefore
		// takes the last match and smsTo counts before and after a step.
		collectMessages(otpServerLog, smsLog);
		collectMessages(portletLogger, portletLog);
	}

	private static void collectMessages(Logger logger, List<String> messages) {
		logger.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				// getMessage is the message before any formatting of parameters; the OTP server
				// builds its line by concatenation, so the digits are in this text.
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Before
	public void openBrowser() {
		// A new Browser per test, so each test starts from its own session and must fetch a new
		// auth token through startForm.
		browser = new Browser(host);
	}

	@After
	public void resetOtpValidity() {
		// Tests set this expiry to 0 (an OTP that is expired at once) or 3; clearing it lets the
		// OTP server fall back to Integer.getInteger's default of 3 minutes for the next test.
		System.clearProperty("emma.otp.minutes");
	}

	@Test
	public void landingPageLinksIntoBothForms() throws Exception {
		// An empty parameter map renders the default view, the landing page of doView.
		Browser.Result landing = browser.render(Collections.emptyMap());

		assertEquals("/view.jsp", landing.view);
		assertEquals(false, landing.attributes.get("successRegis"));
		assertTrue(((String) landing.attributes.get("regisWithPolicyUrl")).contains("mvcRenderCommandName=regisWithPolicyRender"));
		assertTrue(((String) landing.attributes.get("regisWithIdUrl")).contains("mvcRenderCommandName=regisWithIdRender"));
		assertTrue(landing.errors.isEmpty());
	}

	@Test
	public void registrationByPolicyNumberWithOnePhone() throws Exception {
		Browser.Result form = startForm("regisWithPolicyUrl");

		assertEquals("/regis-policy.jsp", form.view);
		assertTrue(((String) form.attributes.get("termsCondsJa")).contains("Terms and conditions"));
		assertTrue(((String) form.attributes.get("disclaimerJa")).contains("Disclaimer"));
		assertEquals(3, form.attributes.get("fstExpTimeout"));
		assertEquals(2, form.attributes.get("expTimeout"));

		// Customer 500-0000000001 has one phone, so the reply carries an empty url and leads by
		// urlOtp straight to the OTP page.
		JSONObject reply = resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000001", "dob", "15/01/1990");

		assertEquals(200, reply.getInt("status"));
		assertEquals("", reply.getString("url"));
		// The phone 6281200000011 is shown with its first two and last two digits kept and the
		// nine between masked: 62xxxxxxxxx11.
		assertTrue(reply.getString("notesOtp").contains("62xxxxxxxxx11"));

		Browser.Result otpPage = browser.open(reply.getString("urlOtp"));

		assertEquals("/otp-view.jsp", otpPage.view);
		assertEquals("+62xxxxxxxxx11", otpPage.attributes.get("phoneEntered"));
		assertEquals(false, otpPage.attributes.get("isMultiPhone"));

		// The phone in the SMS carries the 62 country code, as the OTP server was given it.
		String otp = lastOtp("6281200000011");
		Browser.Result done = setPassword("Secret#123", "Secret#123", verifyAndOpenPasswordPage(otp));

		assertEquals(PortalHost.PAGE_URL, done.redirect);
		assertTrue(done.errors.isEmpty());
		// Neither the OTP nor the customer's identity number may appear in any message logged
		// under the portlet's package.
		assertTrue(portletLog.stream().noneMatch(line -> line.contains(otp) || line.contains("3100000000000001")));

		// No login id was on file, so onlineRegister made one from the last four digits of the
		// identity number: 3100000000000001 gives cust0001.
		User user = UserLocalServiceUtil.fetchUserByScreenName(PortalServices.COMPANY_ID, "cust0001");

		assertEquals("Secret#123", user.getPassword());
		// onlineRegister creates the login with the role Customer; after the password step the
		// user holds Customer Guest and not Customer.
		assertTrue(hasRole(user, "Customer Guest"));
		assertFalse(hasRole(user, "Customer"));
		// The success flag is one-time: doView removes it from the session, so the first open
		// shows true and the second false.
		assertEquals(true, browser.open(done.redirect).attributes.get("successRegis"));
		assertEquals(false, browser.open(done.redirect).attributes.get("successRegis"));
	}

	@Test
	public void registrationByKtpThroughThePhonePage() throws Exception {
		Browser.Result form = startForm("regisWithIdUrl");

		assertEquals("/regis-id.jsp", form.view);

		JSONObject reply = resource("generateOtp", "type", "KTP", "identityNo", "3100000000000002", "dob", "30/06/1985");

		// A KTP customer with several phones gets the phone page by url instead of an urlOtp.
		assertTrue(reply.getBoolean("flagMutliPhone"));
		assertEquals("", reply.getString("urlOtp"));

		Browser.Result phonePage = browser.open(reply.getString("url"));

		assertEquals("/regis-phone.jsp", phonePage.view);
		assertEquals("KTP", phonePage.attributes.get("type"));
		assertTrue(((String) phonePage.attributes.get("registerUrl")).contains("regisWithIdRender"));

		// formPhone marks the post from the phone page; the number is entered without 62, and the
		// SMS goes to 6281200000022.
		reply = resource("generateOtp", "formPhone", "true", "type", "KTP", "phoneNo", "81200000022");

		Browser.Result otpPage = browser.open(reply.getString("urlOtp"));

		assertEquals("+62xxxxxxxxx22", otpPage.attributes.get("phoneEntered"));
		assertEquals(true, otpPage.attributes.get("isMultiPhone"));
		assertTrue(((String) otpPage.attributes.get("urlPhone")).contains("type=KTP"));

		Browser.Result done = setPassword("Secret#234", "Secret#234", verifyAndOpenPasswordPage(lastOtp("6281200000022")));

		assertEquals(PortalHost.PAGE_URL, done.redirect);
		assertEquals("Secret#234", PortalServices.fetchUser("cust0002").getPassword());
	}

	@Test
	public void customerWithAnExistingLoginOnlySetsItsPassword() throws Exception {
		startForm("regisWithPolicyUrl");
		// This customer's login already exists from the customer data but has no password, which
		// the registry reads as not registered, so registration is let through and only sets the
		// password.
		resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000003", "dob", "02/11/1978");

		Browser.Result done = setPassword("Secret#345", "Secret#345", verifyAndOpenPasswordPage(lastOtp("6281200000031")));

		assertEquals(PortalHost.PAGE_URL, done.redirect);
		assertEquals("Secret#345", PortalServices.fetchUser("cust0003").getPassword());
		assertTrue(hasRole(PortalServices.fetchUser("cust0003"), "Customer Guest"));
	}

	@Test
	public void resendOtpOnlyAfterTheLastOneExpired() throws Exception {
		// With 0 minutes the OTP's expiry equals the time it is made, so it is no longer valid and
		// the resend below is allowed.
		System.setProperty("emma.otp.minutes", "0");
		startForm("regisWithPolicyUrl");
		resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000006", "dob", "24/12/1988");

		int sent = smsTo("6281200000061");

		// The resent OTP lives 3 minutes, so the second resend finds it still valid and is refused
		// without another SMS.
		System.setProperty("emma.otp.minutes", "3");

		JSONObject reply = resource("resendOtp");

		assertEquals(200, reply.getInt("status"));
		assertEquals(3, reply.getInt("expTimeout"));
		assertEquals(sent + 1, smsTo("6281200000061"));

		reply = resource("resendOtp");

		assertEquals(500, reply.getInt("status"));
		assertEquals("Too much request otp at the given time", reply.getString("errorMessage"));
		assertEquals(sent + 1, smsTo("6281200000061"));
	}

	@Test
	public void commandsWithoutARegistrationAnswer421() throws Exception {
		startForm("regisWithPolicyUrl");
		// Drops any registration from the session, so the loop below finds none in progress.
		resource("resetResource");

		for (String command : new String[] {"resendOtp", "verifyOtp"}) {
			JSONObject reply = resource(command);

			assertEquals(421, reply.getInt("code"));
			assertEquals("There is no registration in progress. Please start again.", reply.getString("errorMessage"));
		}
	}

	@Test
	public void resetDropsTheRegistration() throws Exception {
		startForm("regisWithPolicyUrl");
		resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000009", "dob", "05/05/1970");

		assertEquals(200, resource("resetResource").getInt("status"));
		// After the reset the OTP page no longer renders for this session.
		assertEquals("/error.jsp", browser.open(otpUrl()).view);

		// a new registration for the same phone while its OTP is still valid: the OTP server refuses
		startForm("regisWithPolicyUrl");

		// The OTP server keys an OTP by phone and transaction; the one sent before the reset is
		// still valid, so this request is refused.
		JSONObject reply = resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000009", "dob", "05/05/1970");

		assertEquals(516, reply.getInt("code"));
		assertEquals("An OTP was sent a moment ago. Please try again when it has expired.", reply.getString("errorMessage"));
	}

	@Test
	public void unknownAndAlreadyRegisteredCustomersAreRefused() throws Exception {
		startForm("regisWithPolicyUrl");

		// A wrong date of birth (16/01 instead of 15/01) is answered like an unknown policy
		// number.
		assertEquals(510, resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000099", "dob", "15/01/1990").getInt("code"));
		assertEquals(510, resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000001", "dob", "16/01/1990").getInt("code"));

		JSONObject reply = resource("generateOtp", "type", "KTP", "identityNo", "3100000000000004", "dob", "08/03/1992");

		assertEquals(511, reply.getInt("code"));
		assertTrue(reply.getString("errorMessage").contains("already exist"));

		// the phone of this customer belongs to the registered account above
		resource("generateOtp", "type", "KTP", "identityNo", "3100000000000005", "dob", "09/09/1995");
		// verifyOtp is where the account is created; customer 0005's phone 6281200000041 is also
		// listed for the registered customer 0004, so onlineRegister refuses it.
		reply = verify(lastOtp("6281200000041"));

		assertEquals(511, reply.getInt("code"));
		assertTrue(reply.getString("errorMessage").contains("already used by other account"));
	}

	@Test
	public void invalidAndExpiredOtpAreRefused() throws Exception {
		startForm("regisWithPolicyUrl");
		resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000008", "dob", "29/02/2000");

		String otp = lastOtp("6281200000081");
		// Any six digits other than the sent code will do.
		JSONObject reply = verify(otp.equals("000000") ? "111111" : "000000");

		assertEquals(513, reply.getInt("code"));
		assertEquals("The OTP is not valid. Attempts left: 0.", reply.getString("errorMessage"));

		System.setProperty("emma.otp.minutes", "0");
		// A new session for a second registration; startForm below fetches its auth token.
		openBrowser();
		startForm("regisWithPolicyUrl");
		resource("generateOtp", "type", "POLICY_NO", "policyNo", "500-0000000010", "dob", "10/10/1999");
		reply = verify(lastOtp("6281200000101"));

		assertEquals(514, reply.getInt("code"));
		assertEquals("The OTP has expired. Please ask for a new one.", reply.getString("errorMessage"));
	}

	@Test
	public void pagesOpenedOutOfStep() throws Exception {
		startForm("regisWithPolicyUrl");

		// No generateOtp has run in this session, so the OTP page has no registration to show.
		assertEquals("/error.jsp", browser.open(otpUrl()).view);

		Browser.Result passwordPage = browser.open(otpUrl().replace("regisOtpRender", "regisPasswordRender"));

		assertEquals("/error.jsp", passwordPage.view);
		assertEquals(PortalHost.PAGE_URL, passwordPage.redirect);
		// The error key is one-time: the page shows it on the first open only.
		assertEquals(Arrays.asList("no-success-registration"), browser.open(passwordPage.redirect).errors);
		assertTrue(browser.open(passwordPage.redirect).errors.isEmpty());
	}

	@Test
	public void passwordStepsWithoutACreatedAccount() throws Exception {
		startForm("regisWithIdUrl");
		resource("generateOtp", "type", "KTP", "identityNo", "3100000000000005", "dob", "09/09/1995");

		// the password posted before the OTP was verified
		Browser.Result result = setPassword("Secret#567", "Secret#567", PortalHost.PAGE_URL);

		assertEquals(PortalHost.PAGE_URL, result.redirect);
		assertEquals(Arrays.asList("no-success-registration"), result.errors);

		// verified, but the account is not created: the phone belongs to another registered account
		assertEquals(511, verify(lastOtp("6281200000041")).getInt("code"));
		assertEquals(Arrays.asList("no-success-registration"), setPassword("Secret#567", "Secret#567", PortalHost.PAGE_URL).errors);

		Browser.Result passwordPage = browser.open(otpUrl().replace("regisOtpRender", "regisPasswordRender"));

		assertEquals(PortalHost.PAGE_URL, passwordPage.redirect);
		assertEquals(Arrays.asList("no-success-registration"), browser.open(passwordPage.redirect).errors);
	}

	@Test
	public void wrongPhoneThenPasswordRulesAndActionGuards() throws Exception {
		startForm("regisWithIdUrl");
		resource("generateOtp", "type", "KTP", "identityNo", "3100000000000007", "dob", "07/07/1979");

		// The phone is not among this customer's phones, which the registry refuses.
		assertEquals(512, resource("generateOtp", "formPhone", "true", "type", "KTP", "phoneNo", "81299999999").getInt("code"));

		resource("generateOtp", "formPhone", "true", "type", "KTP", "phoneNo", "81200000072");

		String passwordUrl = verifyAndOpenPasswordPage(lastOtp("6281200000072"));
		Browser.Result result = setPassword("short1", "short1", passwordUrl);

		// On a password that breaks the rules the action goes back to redirectUrl; on success it
		// goes to PAGE_URL whatever redirectUrl holds.
		assertEquals(passwordUrl, result.redirect);
		assertEquals(Arrays.asList("password-hint"), result.errors);
		assertEquals(Arrays.asList("password-hint"), browser.open(passwordUrl).errors);
		assertEquals(Arrays.asList("password-not-valid"), setPassword("Secret#456", "Secret#457", passwordUrl).errors);

		authToken = "not-the-token";
		// A wrong token makes the action refuse the request, so no redirect is sent.
		assertNull(setPassword("Secret#456", "Secret#456", passwordUrl).redirect);

		authToken = (String) browser.open(passwordUrl).attributes.get("authToken");
		// Signed in, the action is refused too and cust0007 keeps no password.
		browser.signIn(PortalServices.fetchUser("cust0003"));
		assertNull(setPassword("Secret#456", "Secret#456", passwordUrl).redirect);
		assertNull(PortalServices.fetchUser("cust0007").getPassword());

		browser.signIn(null);
		// cust0007 comes from the last four digits of 3100000000000007.
		assertEquals(PortalHost.PAGE_URL, setPassword("Secret#456", "Secret#456", passwordUrl).redirect);
		assertEquals("Secret#456", PortalServices.fetchUser("cust0007").getPassword());
	}

	/** Opens the landing page, then the form behind one of its links, and keeps the page's auth token. */
	private Browser.Result startForm(String link) throws Exception {
		Browser.Result form = browser.open((String) browser.render(Collections.emptyMap()).attributes.get(link));

		authToken = (String) form.attributes.get("authToken");
		assertNotNull(authToken);

		return form;
	}

	private String otpUrl() {
		// Built by hand so a test can open the OTP page out of step, or change it into the
		// password page URL.
		return PortalHost.PAGE_URL + "?p_p_lifecycle=0&mvcRenderCommandName=regisOtpRender&authToken=" + authToken;
	}

	private JSONObject resource(String resourceId, String... namesAndValues) throws Exception {
		return new JSONObject(browser.resource(resourceId, parameters(namesAndValues)).body);
	}

	/**
	 * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
	 * the missing value. authToken is put last, so it replaces any authToken passed in.
	 */
	private Map<String, String> parameters(String... namesAndValues) {
		Map<String, String> parameters = new LinkedHashMap<>();

		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}

		parameters.put("authToken", authToken);

		return parameters;
	}

	private JSONObject verify(String otp) throws Exception {
		// The form posts one digit per field: "123456" gives otpCode1=1 up to otpCode6=6.
		String[] digits = new String[12];

		for (int i = 0; i < 6; i++) {
			digits[2 * i] = "otpCode" + (i + 1);
			digits[2 * i + 1] = otp.substring(i, i + 1);
		}

		return resource("verifyOtp", digits);
	}

	private String verifyAndOpenPasswordPage(String otp) throws Exception {
		JSONObject reply = verify(otp);

		// The reply is the assertion's message, so a failing test shows the refusal.
		assertEquals(reply.toString(), 200, reply.getInt("status"));

		Browser.Result passwordPage = browser.open(reply.getString("url"));

		assertEquals("/password.jsp", passwordPage.view);

		// Returned for use as redirectUrl of the password action, which sends the user back there
		// on invalid input.
		return reply.getString("url");
	}

	private Browser.Result setPassword(String newPwd, String confirmPwd, String redirectUrl) throws Exception {
		return browser.action("regisPasswordAction",
			parameters("newPwd", newPwd, "confirmPwd", confirmPwd, "redirectUrl", redirectUrl));
	}

	/** The OTP of the last SMS to that phone, read from the OTP server's log as the customer reads the SMS. */
	private static String lastOtp(String phone) {
		String otp = null;

		// The last match wins, so OTPs to the same phone from earlier tests or before a resend are
		// passed over.
		for (String sms : smsLog) {
			Matcher matcher = Pattern.compile("to \\+" + phone + ": (\\d{6}) is your OTP").matcher(sms);

			if (matcher.find()) {
				otp = matcher.group(1);
			}
		}

		assertNotNull("No SMS to " + phone, otp);

		return otp;
	}

	private static int smsTo(String phone) {
		// The colon after the number keeps a phone that is only a prefix of a longer one from
		// being counted.
		return (int) smsLog.stream().filter(sms -> sms.contains("to +" + phone + ":")).count();
	}

	private static boolean hasRole(User user, String roleName) {
		return UserLocalServiceUtil.hasRoleUser(
			RoleLocalServiceUtil.fetchRole(PortalServices.COMPANY_ID, roleName).getRoleId(), user.getUserId());
	}
}
