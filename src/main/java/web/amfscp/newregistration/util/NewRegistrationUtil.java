/*
 * Helpers for a multi-step self-registration portlet. They build the public page links and the
 * portlet render links, and read settings from the ONLINE_REGISTRATION parameter group. They also
 * carry one error message at a time through the portlet session and run three backend calls: OTP
 * request, OTP verification and account creation. All flow state sits on a RegisterDto that
 * generateOtp, verifyOtp and onlineRegister update and write back under SESSION_REGIS in
 * application scope, and verifyOtp and onlineRegister send the phone and other fields already on
 * that dto. Backend failures come out as RegisterApiException with a status code and message, or
 * as a plain Exception when nothing usable came back. When CommonUtil.isDev is true for the
 * request, no backend is called and the test* methods fill the dto with fixed results instead.
 */
package web.amfscp.newregistration.util;

import api.amfs.content.util.ContentUtil;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.EmmaTokenApiUtil;
import api.impl.amfscp.OnlineRegisterApiUtil;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.dto.RegisterDto;
import web.amfscp.newregistration.exception.RegisterApiException;

public class NewRegistrationUtil {

    private static Log log = LogFactoryUtil.getLog(NewRegistrationUtil.class);
    
    private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API requestOtp";
    /**
     * Thrown by verifyOtp when a response arrives without a data object, before its code is even
     * checked.
     */
    private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verifyOtp";
    /**
     * Thrown by onlineRegister when the response has neither code nor message, when the failure
     * code is not 400 or 500, or when no response comes back outside dev mode.
     */
    private static final String DEFAULT_API_ERROR_CREATE_USER = "No response or error retrieved from API createUser";

    /**
     * Delegates to SiteURLUtil; the public-page getters below always pass false and append a path
     * constant to this base.
     */
    public static String getBasePath(PortletRequest prequest, boolean isPrivate) {
        return SiteURLUtil.getBasePath(prequest, isPrivate);
    }

    /**
     * The fallback page for every redirectErrorToDefault overload.
     */
    public static String getRegisterUrl(PortletRequest prequest) {
        return getBasePath(prequest, false).concat(NewRegistrationConstants.REGISTER_URL);
    }

    public static String getLoginUrl(PortletRequest prequest) {
        return getBasePath(prequest, false).concat(NewRegistrationConstants.PAGE_LOGIN);
    }

    public static String getForgotUserIdUrl(PortletRequest prequest) {
        return getBasePath(prequest, false).concat(NewRegistrationConstants.FORGOT_USER_ID_URL);
    }

    public static String getForgotPasswordUrl(PortletRequest prequest) {
        return getBasePath(prequest, false).concat(NewRegistrationConstants.FORGOT_PASSWORD_URL);
    }

    public static String getRegistrationRequestUrl(PortletRequest prequest) {
        return getBasePath(prequest, false).concat(NewRegistrationConstants.PAGE_REGISTRATION_REQUEST);
    }

    /**
     * Builds a render-phase URL for the portlet id the portal stored in the PORTLET_ID request
     * attribute. Each getRegis*Url call creates its own URL, so parameters set for one link do not
     * carry over to another.
     */
    public static PortletURL getBasePortletUrl(PortletRequest prequest) {
        HttpServletRequest request = PortalUtil.getHttpServletRequest(prequest);
        String portletName = (String) prequest.getAttribute("PORTLET_ID");
        PortletURL renderUrl = PortletURLFactoryUtil.create(request, portletName, PortletRequest.RENDER_PHASE);

        return renderUrl;
    }

    /**
     * Each render link names the MVC render command to run and carries a CSRF auth token, fetched
     * from CSRFValidationUtil on every call. toString gives the full URL with both parameters.
     */
    public static String getRegisWithPolicyUrl(PortletRequest prequest) {
        PortletURL renderUrl = getBasePortletUrl(prequest);
        String authToken = CSRFValidationUtil.authToken(prequest);

        renderUrl.getRenderParameters().setValue("mvcRenderCommandName", NewRegistrationConstants.REGIS_WITH_POLICY_RENDER);
        renderUrl.getRenderParameters().setValue("authToken", authToken);

        return renderUrl.toString();
    }

    public static String getRegisWithIdUrl(PortletRequest prequest) {
        PortletURL renderUrl = getBasePortletUrl(prequest);
        String authToken = CSRFValidationUtil.authToken(prequest);

        renderUrl.getRenderParameters().setValue("mvcRenderCommandName", NewRegistrationConstants.REGIS_WITH_ID_RENDER);
        renderUrl.getRenderParameters().setValue("authToken", authToken);

        return renderUrl.toString();
    }

    /**
     * Same as the other render links, plus the caller's type value passed through unchanged as the
     * type render parameter.
     */
    public static String getRegisWithPhoneUrl(PortletRequest prequest, String type) {
        PortletURL renderUrl = getBasePortletUrl(prequest);
        String authToken = CSRFValidationUtil.authToken(prequest);

        renderUrl.getRenderParameters().setValue("mvcRenderCommandName", NewRegistrationConstants.REGIS_WITH_PHONE_RENDER);
        renderUrl.getRenderParameters().setValue("authToken", authToken);
        renderUrl.getRenderParameters().setValue("type", type);

        return renderUrl.toString();
    }

    public static String getRegisPasswordUrl(PortletRequest prequest) {
        PortletURL renderUrl = getBasePortletUrl(prequest);
        String authToken = CSRFValidationUtil.authToken(prequest);

        renderUrl.getRenderParameters().setValue("mvcRenderCommandName", NewRegistrationConstants.REGIS_PASSWORD_RENDER);
        renderUrl.getRenderParameters().setValue("authToken", authToken);

        return renderUrl.toString();
    }

    public static String getRegisOtpUrl(PortletRequest prequest) {
        PortletURL renderUrl = getBasePortletUrl(prequest);
        String authToken = CSRFValidationUtil.authToken(prequest);

        renderUrl.getRenderParameters().setValue("mvcRenderCommandName", NewRegistrationConstants.REGIS_OTP_RENDER);
        renderUrl.getRenderParameters().setValue("authToken", authToken);

        return renderUrl.toString();
    }

    /**
     * Looks up the article by URL title in the current site (scope group) and extracts its content
     * field. Any failure, such as no article with that title, is logged and yields an empty
     * string, so callers never get null.
     */
    public static String getWebContentByTitle(String urlTitle, ThemeDisplay themeDisplay) {
        String content = StringPool.BLANK;

        try {
            JournalArticle ja = JournalArticleLocalServiceUtil.getArticleByUrlTitle(themeDisplay.getScopeGroupId(), urlTitle);
            content = ContentUtil.getWebContentVal(ja.getContent(), 1, "content", themeDisplay);
        } catch (Exception e) {
            log.error("Error while get content " + urlTitle + ": " + e.getMessage(), e);
        }

        return content;
    }

    /**
     * Returns minutes from OTP_FIRST_TIMEOUT for the first request or OTP_TIMEOUT otherwise. Falls
     * back to 1 when the setting is missing, empty or not an integer: "3" gives 3, "abc" throws
     * NumberFormatException, which is swallowed, giving 1.
     */
    public static int getOtpExpiredTime(boolean isFirstTime) {
        int expiredTimeout = 1;
        
        try {
            String otpExpVal = getParamValue(isFirstTime ? "OTP_FIRST_TIMEOUT" : "OTP_TIMEOUT");

            if (Validator.isNotNull(otpExpVal)) {
                expiredTimeout = Integer.valueOf(otpExpVal);
            }
        } catch (Exception e) {
            // ignore
        }
        
        return expiredTimeout;
    }
    
    /**
     * Reads one setting from the ONLINE_REGISTRATION group and returns the value of the first
     * matching row when several share a code. Returns null when nothing matches; any lookup error,
     * including a missing group, is logged and also yields null.
     */
    public static String getParamValue(String paramCode) {
        try {
            ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("ONLINE_REGISTRATION");

            List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);

            if (!ListUtil.isNotEmpty(list)) {
                return null;
            }

            return list.get(0).getParamValue();
        } catch (Exception e) {
            log.error("Error while getParamValue: " + e.getMessage(), e);
        }

        return null;
    }
    
    /**
     * Keeps the first two and last two characters and replaces the rest with 'x'. For example
     * "081234567890" (12 chars) keeps indexes 0, 1, 10 and 11, giving "08xxxxxxxx90". Strings of
     * four characters or fewer come back unchanged, because the set then covers every index. The
     * input must not be null.
     */
    public static String maskingNumber(String phoneNo) {
        String result = StringPool.BLANK;
        
        Set<Integer> indexMask = new HashSet<>();
        indexMask.add(0);
        indexMask.add(1);
        indexMask.add(phoneNo.length() - 1);
        indexMask.add(phoneNo.length() - 2);
        
        for (int i = 0; i < phoneNo.length(); i++) {
            result += (indexMask.contains(i) ? phoneNo.charAt(i) : 'x');
        }
        
        return result;
    }

    /**
     * Resolves the key against this portlet's language bundle, so keys such as failed-request must
     * exist there.
     */
    public static String getMessage(String key, String[] arguments, Locale locale) {
        return CommonUtil.getMessage(key, arguments, locale, NewRegistrationPortletKeys.NEW_REGISTRATION);
    }
    
    /**
     * Reports whether the attribute was present in application scope, so callers can tell a
     * cleared value from one that was never set.
     */
    public static boolean removeSession(PortletRequest request, PortletSession psession, String sessionName) {
        if (psession.getAttribute(sessionName, PortletSession.APPLICATION_SCOPE) != null) {
            request.getPortletSession().removeAttribute(sessionName, PortletSession.APPLICATION_SCOPE);

            return true;
        }
        
        return false;
    }
    
    /**
     * Uses the same application scope that removeSession and the session reads here use; a value
     * stored in portlet scope would not be seen by them.
     */
    public static void addSession(PortletSession psession, String sessionName, Object value) {
        psession.setAttribute(sessionName, value, PortletSession.APPLICATION_SCOPE);
    }
    
    /**
     * Keeps a single message under REG_ERR_KEY, so a later call replaces an earlier unread one.
     * renderSessionError shows it and clears it.
     */
    public static void sendErrorToSession(PortletRequest portletRequest, String errorMessage) {
        PortletSession psession = portletRequest.getPortletSession();
        psession.setAttribute(NewRegistrationConstants.REG_ERR_KEY, errorMessage, PortletSession.APPLICATION_SCOPE);
    }

    /**
     * Action-phase version: stores the message only when it is non-empty, then sends a redirect to
     * the register page. An empty message redirects without leaving an error behind.
     */
    public static void redirectErrorToDefault(ActionRequest actionRequest, ActionResponse actionResponse, String errorMessage) throws Exception {
        if (Validator.isNotNull(errorMessage)) {
            sendErrorToSession(actionRequest, errorMessage);
        }

        String redirectUrl = getRegisterUrl(actionRequest);
        
        actionResponse.sendRedirect(redirectUrl);
    }
    
    /**
     * Convenience form with no response, which makes the next overload store the URL as a request
     * attribute instead of redirecting.
     */
    public static void redirectErrorToDefault(RenderRequest renderRequest, String errorMessage) {
        redirectErrorToDefault(renderRequest, null, errorMessage);
    }
    
    public static void redirectErrorToDefault(RenderRequest renderRequest, RenderResponse renderResponse, String errorMessage) {
        if (Validator.isNotNull(errorMessage)) {
            sendErrorToSession(renderRequest, errorMessage);
        }

        String redirectUrl = getRegisterUrl(renderRequest);
        
        // A render request cannot redirect through the portlet API. Without a response object the
        // view receives the target as the redirectUrl attribute to act on itself.
        if (renderResponse == null) {
            renderRequest.setAttribute("redirectUrl", redirectUrl);
        } else {
            // Redirects through the underlying servlet response. A failure here, for example when
            // the response is already committed, is only logged, and rendering continues.
            HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(renderResponse);
            
            try {
                httpResponse.sendRedirect(redirectUrl);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }
    
    /**
     * Moves the session error into SessionErrors for the current render, so the view can show it
     * once.
     */
    public static void renderSessionError(RenderRequest renderRequest) {
        PortletSession psession = renderRequest.getPortletSession();
        Object regErrMsgObj = psession.getAttribute(NewRegistrationConstants.REG_ERR_KEY, PortletSession.APPLICATION_SCOPE);

        if (regErrMsgObj != null) {
            // The message text itself becomes the SessionErrors key. A non-String value is not
            // shown but still hides the default error and is cleared.
            if (regErrMsgObj instanceof String) {
                String regErrMsg = regErrMsgObj.toString();
                SessionErrors.add(renderRequest, regErrMsg);
            }
            
            // Hide the portlet default error
            SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + ".hideDefaultErrorMessage");

            psession.removeAttribute(NewRegistrationConstants.REG_ERR_KEY, PortletSession.APPLICATION_SCOPE); // One-Time only
        }
    }
    
    /**
     * Parsing uses DOB_FORMAT while formatSimpleDob uses SIMPLE_DATE_FORMAT, so formatted output
     * need not look like the text that was parsed.
     */
    public static Date parseDob(String text) throws Exception {
        return DateUtil.parseDate(text, NewRegistrationConstants.DOB_FORMAT);
    }
    
    public static String formatSimpleDob(Date date) throws Exception {
        return DateUtil.formatDate(date, NewRegistrationConstants.SIMPLE_DATE_FORMAT, null);
    }
    
    /**
     * Puts fixed sample numbers on the dto and then runs the normal generateOtp, so the expiry
     * guard and dev handling still apply. The phoneEntered value is the one generateOtp sends to
     * the OTP service.
     */
    public static void testValidatePhoneEntered(PortletRequest request, PortletSession psession, RegisterDto dto, int expiredTimeout, Locale locale) throws Exception {
        dto.setPhoneEntered("6281234567890");
        dto.setPhoneNumber("81234567890");
        
        generateOtp(request, psession, dto, expiredTimeout, locale);
    }
    
    // Test stub: fills the dto with sample account data and phone numbers
    public static void testValidateBeforeRegis(PortletRequest request, PortletSession psession, RegisterDto dto, int expiredTimeout, Locale locale) throws Exception {
        List<String> phoneNumbers = new ArrayList<>();
        phoneNumbers.add("081234567890");
        phoneNumbers.add("081234567891");
        
        dto.setValues("500-1234567890", "1234567890", "11/12/1992", "abcde");
        dto.setPhoneNumbers(phoneNumbers);
        
        if (phoneNumbers.size() > 1) {
            // If multiple phone number, require to select one
            // With several numbers, no OTP is requested yet. The dto is stored so that the number
            // selection step can read it.
            psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
        } else {
            // Single phone number, use it and request OTP directly
            dto.setPhoneEntered(phoneNumbers.get(0));
            dto.setPhoneNumber(phoneNumbers.get(0));

            generateOtp(request, psession, dto, expiredTimeout, locale);
        }
    }

    // Generate OTP
    public static void generateOtp(PortletRequest request, PortletSession psession, RegisterDto dto, int expiredTimeout, Locale locale) throws Exception {
        // Rejects a new request while the previous OTP is still valid. If the last call set the
        // expiry to 10:03, any call before 10:03 throws; a null expiry, on the first request, lets
        // it through.
        if (dto.getApiOtpExpiredDate() != null && dto.getApiOtpExpiredDate().compareTo(new Date()) > 0) {
            // If otp exp date not null and otp exp date still after current date
            throw new Exception("Too much request otp at the given time");
        }
        
        log.info("Calling API requestOtp........");
        JSONObject jsonResponse = null;

        // Outside dev mode the OTP is sent by SMS to phoneEntered. In dev mode the response stays
        // null and the else branch below takes over.
        if (!CommonUtil.isDev(request)) {
            jsonResponse = EmmaTokenApiUtil.requestOTPWithoutLoginId("SMS", dto.getPhoneEntered(), NewRegistrationConstants.TRANSACTION_REGISTRATION);
        }

        log.info("End Call API requestOtp.......");
        
        if (Validator.isNotNull(jsonResponse)) {
            // Response received from request otp
            
            String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
            
            // Success needs both code "200" and message "OK" (any case); a missing message counts
            // as failure.
            if (!jsonResponse.getString("code").trim().equals("200") || !"OK".equalsIgnoreCase(message)) {
                String msg = NewRegistrationUtil.getMessage("failed-request", null, locale);
                // Code 0 with the generic failed-request text is used when the message matches
                // neither known phrase.
                int code = 0;
                
                // "tomorrow" is checked first, so a message containing both phrases maps to
                // SC_RETRY_OTP.
                if (message != null && message.contains("tomorrow")) {
                    msg = NewRegistrationUtil.getMessage("data-otp-retry-desc", null, locale);
                    code = NewRegistrationConstants.SC_RETRY_OTP;
                } else if (message != null && message.contains("try again")) {
                    msg = NewRegistrationUtil.getMessage("data-otp-retry-again-desc", null, locale);
                    code = NewRegistrationConstants.SC_RETRY_AGAIN_OTP;
                }
                
                throw new RegisterApiException(code, msg);
            }
            
            // The service's timer is taken as minutes; without a data object or timer the value is
            // 0, which sets the expiry to now and so does not block the next request.
            int timer = jsonResponse.has("data") ? jsonResponse.getJSONObject("data").getInt("timer", 0) : 0;

            // Example: timer 3 at 10:00 gives an expiry of 10:03, which both the guard above and
            // the stored expiredTimeoutOtp reflect.
            Calendar cal = CalendarFactoryUtil.getCalendar();
            cal.add(Calendar.MINUTE, timer);
            log.info("otp exp: " + cal.getTime());

            dto.setApiOtpExpiredDate(cal.getTime()); // Set otp exp date
            
            // Current and last step both move to the OTP step, and the dto is then written back so
            // later steps and renders read the updated state.
            dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_OTP);
            dto.setLastStep(NewRegistrationConstants.STEP_REGIS_OTP);
            dto.setExpiredTimeoutOtp(timer);
            
            psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
        } else {
            // No response from request otp

            if (!CommonUtil.isDev(request)) {
                // A null response outside dev mode becomes an Exception with an empty message, so
                // callers cannot rely on its text.
                throw new Exception(StringPool.BLANK);
            }
            
            // THIS IS FOR TESTING GENERATE OTP
            testGenerateOtp(psession, dto, expiredTimeout);
        }
    }
    
    public static void testGenerateOtp(PortletSession psession, RegisterDto dto, int expiredTimeout) throws Exception {
        Calendar cal = CalendarFactoryUtil.getCalendar();
        cal.add(Calendar.MINUTE, 1);
        log.info("otp exp: " + cal.getTime());
        
        dto.setApiOtpExpiredDate(cal.getTime()); // Set otp exp date
        dto.setExpiredTimeoutOtp(1);
        dto.setCurrentStep(NewRegistrationConstants.STEP_REGIS_OTP);
        dto.setLastStep(NewRegistrationConstants.STEP_REGIS_OTP);
        
        psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
    }
    
    /**
     * Sends the phone and OTP code already on the dto; generateOtp must have set phoneEntered
     * first.
     */
    public static void verifyOtp(PortletRequest request, PortletSession psession, RegisterDto dto, Locale locale) throws Exception  {
        log.info("Calling API verifyOtp........");
        JSONObject jsonResponse = null;

        if (!CommonUtil.isDev(request)) {
            jsonResponse = EmmaTokenApiUtil.verifyOTPWithoutLoginId(dto.getPhoneEntered(), NewRegistrationConstants.TRANSACTION_REGISTRATION, dto.getOtpCode());
        }

        log.info("End Call API verifyOtp.......");
        
        if (Validator.isNotNull(jsonResponse)) {
            // A response without a data object is treated as unusable even if its code is 200.
            if (!jsonResponse.has("data")){
                throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
            } 

            String messages = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
            
            // Unlike generateOtp, success here depends on the code alone; the message is read only
            // to pick the failure reason.
            if (!jsonResponse.getString("code").trim().equals("200")) {
                String msg = NewRegistrationUtil.getMessage("failed-request", null, locale);
                int code = 0;
                
                // "otp expired" is checked before "otp invalid"; any other failure message gives
                // code 0 with the generic text.
                if (messages != null && messages.contains("otp expired")) {
                    msg = NewRegistrationUtil.getMessage("data-otp-expired-desc", null, locale);
                    code = NewRegistrationConstants.SC_EXPIRED_OTP;
                } else if (messages != null && messages.contains("otp invalid")) {
                    msg = NewRegistrationUtil.getMessage("data-otp-invalid-desc", new String[] { String.valueOf(NewRegistrationConstants.MAX_OTP_ATTEMPT - dto.getExpiredTimeoutOtp()) }, locale);
                    code = NewRegistrationConstants.SC_INVALID_OTP;
                }

                throw new RegisterApiException(code, msg);
            }

            // Verified
            dto.setVerified(true);
            
            // Only the verified flag changes; the dto is written back so the registration step can
            // read it.
            psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
        } else {
            // When verify otp failed
            
            if (!CommonUtil.isDev(request)) {
                // A null response outside dev mode surfaces as an Exception with an empty message.
                throw new Exception(StringPool.BLANK);
            }

            // THIS IS FOR TESTING VERIFY
            testVerifyOtp(psession, dto);
        }
    }
    
    public static void testVerifyOtp(PortletSession psession, RegisterDto dto) throws Exception {
        dto.setVerified(true);
        
        psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
    }
    
    /**
     * Creates the account from the dto's identity number, formatted date of birth, phone and
     * registry id, all set by earlier steps.
     */
    public static void onlineRegister(PortletRequest request, PortletSession psession, RegisterDto dto, Locale locale) throws Exception {
        log.info("Calling API registerUser........");
        JSONObject jsonResponse = null;

        if (!CommonUtil.isDev(request)) {
            jsonResponse = OnlineRegisterApiUtil.onlineRegister(dto.getIdentityNo(), dto.getDobFormatted(), dto.getPhoneEntered(), dto.getRegistryId());
        }

        log.info("End Call API registerUser.......");
        
        if (Validator.isNotNull(jsonResponse)) {
            // Only a response lacking both keys is rejected here; one with just one of them goes
            // on to the code and message checks.
            if (!jsonResponse.has("code") && !jsonResponse.has("message")){
                throw new Exception(DEFAULT_API_ERROR_CREATE_USER);
            } 

            // Success needs code "200" and message "ok" in any case; everything else is mapped
            // below.
            if (!jsonResponse.getString("code").equals("200") || !jsonResponse.getString("message").equalsIgnoreCase("ok")) {
                String msg = jsonResponse.getString("message");
                
                // 400 maps to customer-not-found, and the service's own message is passed on as
                // the exception text.
                if (jsonResponse.getString("code").equals("400")) {
                    throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_NOT_FOUND, msg);
                } else if (jsonResponse.getString("code").equals("500")) {
                    // The message is lowercased before the check, so ERROR_USER_ALREADY_USED only
                    // matches if it contains no uppercase letters. Other 500 failures count as
                    // invalid data.
                    if (Validator.isNotNull(msg) && msg.toLowerCase().contains(NewRegistrationConstants.ERROR_USER_ALREADY_USED)) {
                        throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_EXIST, msg);
                    }
                    
                    throw new RegisterApiException(NewRegistrationConstants.SC_DATA_NOT_VALID, msg);
                }
                
                throw new Exception(DEFAULT_API_ERROR_CREATE_USER);
            }

            // On success the new login id and session id come from data and are kept on the dto
            // with the created flag for the following steps.
            JSONObject data = jsonResponse.getJSONObject("data");

            String loginId = data.getString("loginId");
            String sessionId = data.getString("sessionId");

            dto.setCreated(true);
            dto.setLoginId(loginId);
            dto.setSessionId(sessionId);

            psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
        } else {
            if (!CommonUtil.isDev(request)) {
                // Unlike the OTP methods, a missing response here raises the named create-user
                // message instead of an empty one.
                throw new Exception(DEFAULT_API_ERROR_CREATE_USER);
            }

            // THIS IS FOR TESTING REGISTER
            testOnlineRegister(psession, dto);
        }
    }
    
    public static void testOnlineRegister(PortletSession psession, RegisterDto dto) {
        dto.setCreated(true);
        dto.setLoginId("test");
        dto.setSessionId("dummySession123");
        
        psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
    }
}
