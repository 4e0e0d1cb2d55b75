/*
 * Serves the AJAX call that checks a registrant and sends the first OTP. When formPhone is "true",
 * the chosen phone number is validated against the registry id and phone list already in the
 * session RegisterDto. Otherwise the date of birth and the policy or identity number are
 * validated, and the returned registry data is copied into the dto. One phone number leads
 * straight to OTP generation, while several make the reply send the browser to a phone-selection
 * page. In dev mode the external API calls are skipped and NewRegistrationUtil test helpers run
 * instead; every outcome is written as a JSON object.
 */
package web.amfscp.newregistration.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.OnlineRegisterApiUtil;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.dto.RegisterDto;
import web.amfscp.newregistration.exception.RegisterApiException;
import web.amfscp.newregistration.exception.RegisterException;
import web.amfscp.newregistration.util.NewRegistrationUtil;

@Component
	(
		immediate = true,
		property = {
			"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
			"mvc.command.name=" + NewRegistrationConstants.GENERATE_OTP_RESOURCE
		},
		service = MVCResourceCommand.class
	)
public class GenerateOtpNewRegis implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(GenerateOtpNewRegis.class);
	// Becomes the exception message when the phone validation API returns nothing outside dev
	// mode.
	private static final String DEFAULT_API_ERROR = "No response or error retrieved from API validateRegisterData";
	private static final String SAMPLE_RESPONSE = "{\"code\":\"500\",\"message\":\"Internal Server Error: FAILED 400 : [{\\\"error\\\":\\\"Customer CUST000001 phone number (6281200000001), already used by other account: 6281200000001\\\"}] in state create customer to TADA\",\"data\":null}";
	private static final String SAMPLE_RESPONSE_LOGINID = "{\"code\":\"200\",\"message\":\"OK\",\"data\":{\"registryId\":\"MDU1ODdiNzMtMmU0Ni00ODc3LTllNmMtZDdjZjU0ZDZmYmJk\",\"identityNo\":\"3100000000000001\",\"phoneNumbers\":[\"6281200000002\"],\"loginId\":\"test\"}}";
	private static final String SAMPLE_RESPONSE_LOGINID_NULL = "{\"code\":\"200\",\"message\":\"OK\",\"data\":{\"registryId\":\"NWVjNmM5MzYtMzQyYS00ZWE4LWIzNTktNzIwN2Q3YTkzODlj\",\"identityNo\":\"3100000000000001\",\"phoneNumbers\":[\"6281200000002\"],\"loginId\":null}}";

	// The phone-entered branch relies on an earlier call of the other branch having put registryId
	// and phoneNumbers into the session dto.
	@Override
		public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
				throws PortletException {
			PrintWriter pw = null;
			// Read before the try block so the locale is available to the error handler for
			// localized messages.
			ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
			Locale locale = themeDisplay.getLocale();
			
			try {
				log.info("=== GenerateOtpNewRegis Resource Start ===");
				resourceResponse.setContentType("application/json");
				pw = resourceResponse.getWriter();
				// Called after the writer is obtained, so a SecurityCheckException can still be
				// answered as JSON by the catch block.
				SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
				
				PortletSession psession = resourceRequest.getPortletSession();
	    		Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
	    		log.info("sessionVal " + sessionVal);
	    		// A missing session value, or one that is not a RegisterDto, leaves this fresh
	    		// dto, which carries none of the earlier lookup data.
	    		RegisterDto dto = new RegisterDto();
	    		if (sessionVal != null) {
	        		try {
	    				dto = (RegisterDto) sessionVal;
	    			} catch (Exception e) {
	    				
	    			}
	        	}
	    		
	    		
				// The true value is the first-send expiry, the same one the render command exposes
				// as fstExpTimeout.
				int expiredTimeout = NewRegistrationUtil.getOtpExpiredTime(true);
				String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
				String dob = ParamUtil.getString(resourceRequest, "dob");
				String type = ParamUtil.getString(resourceRequest, "type");
				String idKtp = ParamUtil.getString(resourceRequest, "identityNo");
				String phoneNo = ParamUtil.getString(resourceRequest, "phoneNo");
				String formPhone = ParamUtil.getString(resourceRequest, "formPhone");
				// Picks the key for the pre-registration check: with type equal to TYPE_POLICY the
				// policyNo parameter is sent, and with any other type the identityNo parameter is
				// sent.
				String values = type.equals(NewRegistrationConstants.TYPE_POLICY) ? policyNo : idKtp;
				
				log.info("policyNo: " + policyNo);
				log.info("dob: " + dob);
				log.info("type: " + type);
				log.info("idKtp: " + idKtp);
				log.info("phoneNo: " + phoneNo);
				log.info("formPhone: " + formPhone);

				String code = "";
				String msg = "";
				String message = "";
				// statusCode and message are not changed below, so a successful reply carries
				// status 200 and an empty messages field.
				int statusCode = 200;
				// Holds the phone number the OTP goes to; it stays empty when no OTP is sent here,
				// and notesOtp is then built from an empty argument.
				String arg = "";
				boolean flagMutliPhone = false;
				
				// This is an exact string comparison, so only "true" takes the phone branch; an
				// empty or missing parameter falls through to the date-of-birth check.
				if (formPhone.equals("true")) {
					flagMutliPhone = false;
					// Entered number comes without the country code prefix
					String phoneValidate = NewRegistrationConstants.PREFIX_PHONE_NO.concat(phoneNo);
					
					JSONObject obj = null;
					if(!CommonUtil.isDev(resourceRequest)) {
						obj = 
						OnlineRegisterApiUtil.validatePhoneEntered(dto.getRegistryId(), phoneValidate, dto.getPhoneNumbers());
					}
					
					if (Validator.isNotNull(obj)) {
						// Success needs code "200" and message "ok" in any letter case; anything
						// else is reported as SC_INVALID_PHONE with an empty message.
						if (!obj.getString("code").equals("200") || !obj.getString("message").equalsIgnoreCase("ok")) {
							throw new RegisterApiException(NewRegistrationConstants.SC_INVALID_PHONE, "");
						} else {
							// phoneEntered keeps the prefixed number and phoneNumber keeps the
							// number as typed; the prefixed one is also the OTP target named in
							// the note.
							dto.setPhoneEntered(phoneValidate);
							dto.setPhoneNumber(phoneNo);
							arg = phoneValidate;
							
							NewRegistrationUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);
						}
					} else {
						// A null result counts as an error only outside dev mode; in dev mode the
						// test helper runs instead of API validation and OTP generation.
						if (!CommonUtil.isDev(resourceRequest)) {
							throw new Exception(DEFAULT_API_ERROR);
						} else {
							NewRegistrationUtil.testValidatePhoneEntered(resourceRequest, psession, dto, expiredTimeout, locale);
						}
					}
				} else {
					// The date of birth is parsed and reformatted before the API call; the
					// formatted value is what the API receives and is also stored in the dto.
					Date dt = NewRegistrationUtil.parseDob(dob);
					String dobFormatted = NewRegistrationUtil.formatSimpleDob(dt);

						JSONObject obj = null;
						if (!CommonUtil.isDev(resourceRequest)) {
							obj = OnlineRegisterApiUtil.validateBeforeRegis(dobFormatted, values, type);
						}
						
	
						if (Validator.isNotNull(obj)) {
							code = obj.getString("code");
							msg = obj.getString("message");
							// Failures are mapped by code and message. Code 404 gives
							// SC_CUSTOMER_NOT_FOUND. Code 400 with "already exist" in the
							// lower-cased message, or 500 with ERROR_USER_ALREADY_USED, gives
							// SC_CUSTOMER_EXIST. Anything else falls back to
							// SC_CUSTOMER_NOT_FOUND, and the API message is kept as the exception
							// text. For example, code "400" with "Customer Already Exists" becomes
							// SC_CUSTOMER_EXIST.
							if (!code.equals("200") || !msg.equalsIgnoreCase("ok")) {
								if(code.equals("404")){
									throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_NOT_FOUND, msg);
								}else if(code.equals("400") && msg.toLowerCase().contains("already exist")){
									throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_EXIST, msg);
								}else if(code.equals("500") && msg.toLowerCase().contains(NewRegistrationConstants.ERROR_USER_ALREADY_USED)){
									throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_EXIST, msg);
								}else{
									throw new RegisterApiException(NewRegistrationConstants.SC_CUSTOMER_NOT_FOUND, msg);
								}
							} else {
								String registryId = obj.getJSONObject("data").getString("registryId");
								String identityNo = obj.getJSONObject("data").getString("identityNo");
								// The JSON array is copied into a plain list so the dto holds a
								// List<String>; an empty array yields an empty list.
								JSONArray listPhone = obj.getJSONObject("data").getJSONArray("phoneNumbers");
								List<String> phoneNumbers = new ArrayList<>();
								String loginId = obj.getJSONObject("data").getString("loginId");
								if (listPhone.length()  > 0) {
									for (int i = 0; i < listPhone.length(); i++) {
										phoneNumbers.add(listPhone.getString(i));
									}
								}
			
								// The identity number stored comes from the API response, not from
								// the identityNo request parameter, while policyNo and dob are the
								// request values.
								dto.setValues(policyNo, identityNo, dob, registryId);
								dto.setDobFormatted(dobFormatted);
								dto.setPhoneNumbers(phoneNumbers);
								dto.setLoginId(loginId);

								// With more than one number no OTP is sent yet, and the dto is
								// saved so the phone-selection page and the later formPhone call
								// find the registry data. With exactly one number, that number
								// becomes the OTP target directly. With zero numbers, get(0)
								// throws IndexOutOfBoundsException, which ends in the generic
								// error branch below.
								if (phoneNumbers.size() > 1) {
									flagMutliPhone = true;
									psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);

								} else {
									dto.setPhoneEntered(phoneNumbers.get(0));
									dto.setPhoneNumber(phoneNumbers.get(0));
									arg = phoneNumbers.get(0);
									NewRegistrationUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);
								}
							}
						} else {
							if (!CommonUtil.isDev(resourceRequest)) {
								// The empty message makes the generic handler below fall through
								// to the failed-request text, since an empty string fails
								// Validator.isNotNull.
								throw new Exception("");
							} else {
								// In dev mode the reply always takes the multi-phone path after
								// the test helper has run.
								flagMutliPhone = true;
								NewRegistrationUtil.testValidateBeforeRegis(resourceRequest, psession, dto, expiredTimeout, locale);
							}
						}

					}
	
	
				
				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", statusCode);
				jsonResponse.put("messages", message);
				jsonResponse.put("flagMutliPhone", flagMutliPhone);
				// url and urlOtp exclude each other: a multi-phone reply carries the
				// phone-selection URL for the given type and an empty urlOtp, and a single-phone
				// reply carries the OTP page URL and an empty url.
				jsonResponse.put("url", flagMutliPhone ? NewRegistrationUtil.getRegisWithPhoneUrl(resourceRequest, type) : "");
				jsonResponse.put("urlOtp", !flagMutliPhone ? NewRegistrationUtil.getRegisOtpUrl(resourceRequest) : "");
				jsonResponse.put("notesOtp", NewRegistrationUtil.getMessage("otp-note", new String[] {NewRegistrationUtil.maskingNumber(arg)}, locale));
	
				pw.println(jsonResponse.toString());
				log.info("=== GenerateOtpNewRegis Resource End ===");

			} catch (Exception e) {
				log.error("Error while GenerateOtpNewRegis Resource: " + e.getMessage(), e);
				JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
				jsonResponse.put("status", 500);
				// Security failures and RegisterApiException pass their message through unchanged,
				// and the latter adds its code only when it is positive; CommonException and
				// RegisterException messages are treated as language keys.
				if (e instanceof SecurityCheckException) {
					jsonResponse.put("errorMessage", e.getMessage());
				} else if(e instanceof RegisterApiException){
					RegisterApiException rae = (RegisterApiException) e;
					if(rae.getCode() > 0){
						jsonResponse.put("code", rae.getCode());
					}
					jsonResponse.put("errorMessage", e.getMessage());
				} else if (e instanceof CommonException || e instanceof RegisterException) {
					jsonResponse.put("errorMessage", NewRegistrationUtil.getMessage(e.getMessage(), null, locale));
				} else {
					// Other exceptions are matched on the lower-cased message. "tomorrow" is
					// checked first and gives error-otp-2, so "try again tomorrow" also maps
					// there. "try again" alone gives error-otp-1. Otherwise the raw message is
					// used, or failed-request when it is null or empty.
					String errMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
					String msg = errMsg.contains("tomorrow") ? NewRegistrationUtil.getMessage("error-otp-2", null, locale) : 
						(errMsg.contains("try again") ? NewRegistrationUtil.getMessage("error-otp-1", null, locale) :
							(Validator.isNotNull(e.getMessage()) ? e.getMessage() : NewRegistrationUtil.getMessage("failed-request", null, locale)));
					jsonResponse.put("errorMessage", msg);
				}

				pw.println(jsonResponse.toString());
				return true;
			} finally {
				pw.flush();
				pw.close();
			}
			
			return false;
		}

}
