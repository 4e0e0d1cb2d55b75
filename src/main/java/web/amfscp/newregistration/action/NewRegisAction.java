/*
 * Final password step of online registration, run as a Liferay MVC action on the registration
 * portlet. It runs a security check and requires a RegisterDto in application-scope session that
 * is both verified and created. It then validates the new password against the company's default
 * policy and confirms the login ID exists as both a loyalty account and a portal user. Outside dev
 * mode it sends the password to the single-login API, and a 200 code grants Customer Guest and
 * writes an audit record. Success clears the session data, sets a success flag and redirects;
 * failures map to session error keys.
 */
package web.amfscp.newregistration.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.SingleLoginApiUtil;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.newregistration.constants.NewRegistrationConstants;
import web.amfscp.newregistration.constants.NewRegistrationPortletKeys;
import web.amfscp.newregistration.dto.RegisterDto;
import web.amfscp.newregistration.exception.RegisterApiException;
import web.amfscp.newregistration.exception.RegisterException;
import web.amfscp.newregistration.util.NewRegistrationUtil;

/**
 * Registered under the portlet name and the regisPasswordAction command name, so action requests
 * with that command name reach doProcessAction.
 */
@Component(
		immediate = true,
		property = {
				"javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
				"mvc.command.name=" + NewRegistrationConstants.REGIS_PASSWORD_ACTION
		},
		service = MVCActionCommand.class
)
public class NewRegisAction extends BaseMVCActionCommand {

	private static Log log = LogFactoryUtil.getLog(NewRegisAction.class);
	
	// Message fragments searched in exception text in the catch block, to pick a more specific
	// error key than the exception type alone gives.
	private static final String ERR_SAME_AS_CURRENT = "must not be equal to their current password";
	private static final String ERR_MIN_CHARACTER = "must be at least 8 characters";
	// Thrown as a plain Exception, which matches no specific branch and so ends as
	// failed-register-password.
	private static final String DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD = "No response or error retrieved from API submitNewResetPassword";
	
	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		
		try {
			log.info("=== NewRegisAction Start ===");
			
			SecurityHandlerUtil.check(actionRequest, actionResponse, true);
						
			ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest
					.getAttribute(WebKeys.THEME_DISPLAY);
			PortletSession psession = actionRequest.getPortletSession();
						
			// Validate session
			RegisterDto dto = null;
			// Read from application scope; the removal near the end of this method uses the same
			// key.
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+ sessionVal);
			if (sessionVal != null) {
				try {
					// A value of any other type fails the cast and leaves dto null, which then
					// ends in the no-success-registration error.
					dto = (RegisterDto)sessionVal;
				}catch (Exception e) {
					// not a registration object, treated as no registration
				}
			}
			
			// Both flags must be true; for example a DTO that is verified but not yet created is
			// rejected before the password is read.
			if (dto == null || !dto.getVerified() || !dto.getCreated()) {
				throw new RegisterException("no-success-registration");
			}
			
			String newPwd = ParamUtil.getString(actionRequest, "newPwd");
			String confirmPwd = ParamUtil.getString(actionRequest, "confirmPwd");

			// Validate password
			PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			// Checks the pair against the default policy and that they match; a failure throws,
			// and its message or type picks the error key in the catch block.
			PwdToolkitUtil.validate(themeDisplay.getCompanyId(), 0, newPwd, confirmPwd, passwordPolicy);
			
			String userName = dto.getLoginId();
			
			// Validate existing user
			LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			User user = UserLocalServiceUtil.fetchUserByScreenName(themeDisplay.getCompanyId(), userName);
						
			// Both records must exist; each missing one is logged on its own before the single
			// user-data-not-found error is raised.
			if (la == null || user == null) {
				if(user == null){
					log.info("userLogin " + userName + " not found in table user liferay");
				}
				if(la == null){
					log.info("userLogin " + userName + " not found in table loyalty account");
				}
				throw new RegisterException("user-data-not-found");
			} 
			else {
				log.info("user exist");
				// Submit api request
				log.info("Calling API newResetPassword........");
				JSONObject jsonResponse = null;
				// In dev mode the API is skipped and jsonResponse stays null, which sends control
				// to the dev branch below.
				if(!CommonUtil.isDev(actionRequest)) {
					jsonResponse = SingleLoginApiUtil.newResetPassword(userName, newPwd);
				}
				log.info("End Call API newResetPassword.......");
				if (Validator.isNotNull(jsonResponse)) {
					// Only a code of exactly 200 after trimming counts as success; otherwise the
					// message decides between user-data-not-found and the generic failure.
					if (jsonResponse.getString("code").trim().equals("200")) {
						// set "Customer Guest" role
						NewRegisAction.assignRoleCustomerGuest(user);
						
						String auditAction = "UPDATE";
						AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, User.class.getSimpleName(),
								String.valueOf(user.getPrimaryKey()), user, auditAction);
					} else {
						String errorMessage = jsonResponse.getString("message").trim();
						if (errorMessage.contains("not found")) {
							throw new RegisterException("user-data-not-found");
						}

						throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD);
					}
				} else {
					if(!CommonUtil.isDev(actionRequest)) {
						throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_PASSWORD);
					} else {
						// Does nothing, so in dev mode the flow goes straight to success without
						// assigning roles or writing an audit record.
						testResetPassword();
					}
				}
			}

			// Hide the default success message
			SessionMessages.add(actionRequest,
					PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
						
			// The registration data is removed before the success flag is set, so a repeat submit
			// finds no DTO and is rejected at the session check.
			NewRegistrationUtil.removeSession(actionRequest, psession, NewRegistrationConstants.SESSION_REGIS); // clean session

			NewRegistrationUtil.addSession(psession, NewRegistrationConstants.SESSION_SUCCESS_REGIS, true);
			
			// send redirect
			sendRedirect(actionRequest, actionResponse, NewRegistrationUtil.getRegisterUrl(actionRequest));

			log.info("=== NewResetPasswordAction End ===");
		} catch (Exception e) {
			log.error("Error While NewResetPasswordAction : " +  e.getLocalizedMessage());
			// A security-check failure gets no error key and no redirect here; for other
			// exceptions the message checks run before the type checks.
			if(!(e instanceof SecurityCheckException)) {

				if (e.getMessage() != null && e.getMessage().contains(ERR_SAME_AS_CURRENT)) {
				    SessionErrors.add(actionRequest, "same-password");
				} else if (e.getMessage() != null && e.getMessage().contains(ERR_MIN_CHARACTER)) {
				    SessionErrors.add(actionRequest, "password-hint");
				} else if (e instanceof RegisterApiException) {
					SessionErrors.add(actionRequest, RegisterApiException.class, e.getMessage());
				} else if (e instanceof UserPasswordException) {
					SessionErrors.add(actionRequest, "password-not-valid");
				} else if ((e instanceof CommonException) || e instanceof RegisterException) {
					SessionErrors.add(actionRequest, e.getMessage());
				} else {
					SessionErrors.add(actionRequest, "failed-register-password");
				}

				// Hide the default error message
				SessionMessages.add(actionRequest,
						PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);

				// The error redirect target comes from a request parameter, while success uses the
				// register URL.
				String redirectUrl = ParamUtil.getString(actionRequest, "redirectUrl");
				sendRedirect(actionRequest, actionResponse,redirectUrl);
			}
		}
	}

	public static void testResetPassword() throws Exception {
	}

	// Swaps Customer for Customer Guest and adds the user to their own group if not yet a member;
	// any failure, including a role that cannot be fetched, is only logged, so the caller still
	// reports success.
	public static void assignRoleCustomerGuest(User user) {

		try {

			long companyId = user.getCompanyId();
			long userId = user.getUserId();

			Role roleCustomer = RoleLocalServiceUtil.fetchRole(companyId, "Customer");
			Role roleCustGuest = RoleLocalServiceUtil.fetchRole(companyId, "Customer Guest");

			boolean isCustomer = UserLocalServiceUtil.hasRoleUser(roleCustomer.getRoleId(), userId);
			boolean isGuest = UserLocalServiceUtil.hasRoleUser(roleCustGuest.getRoleId(), userId);
			if (!isGuest) 
				UserLocalServiceUtil.addRoleUser(roleCustGuest.getRoleId(), userId);
			if (isCustomer) 
				UserLocalServiceUtil.deleteRoleUser(roleCustomer.getRoleId(), userId);
		
			if (!UserLocalServiceUtil.hasGroupUser(user.getGroupId(), userId)) 
				UserLocalServiceUtil.addGroupUser(user.getGroupId(), userId);

		} catch (Exception e) {
			log.error("Error while assign role customer guest: " +e.getLocalizedMessage());
		}

	}
}
