/*
 * Handles the OTP-verification resource request of the new-registration portlet and answers with
 * JSON. serveResource runs a security check, loads the RegisterDto kept in application-scope
 * portlet session, joins six digit parameters into one OTP and stores it back. It then calls
 * callVerifyOtpAndOnlineRegister, which runs a FutureTask on a single worker thread, bounded by a
 * one-minute wait and a shared CountDownLatch. The worker either verifies and registers or records
 * its exception, and the caller turns that into a success URL or a mapped error payload.
 */
package web.amfscp.newregistration.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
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

/**
 * Bound by these properties as the MVC resource command that the new-registration portlet
 * dispatches for the VERIFY_OTP_RESOURCE command name.
 */
@Component(immediate = true, property = { "javax.portlet.name=" + NewRegistrationPortletKeys.NEW_REGISTRATION,
		"mvc.command.name=" + NewRegistrationConstants.VERIFY_OTP_RESOURCE }, service = MVCResourceCommand.class)
public class VerifyOtpRegisResource implements MVCResourceCommand {
	private static Log log = LogFactoryUtil.getLog(VerifyOtpRegisResource.class);
	// Read as minutes by future.get, so the worker gets at most one minute before the request
	// gives up.
	private static final long RESPONSE_TIMEOUT = 1L;

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== VerifyOtpRegisResource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			// Runs before the session is read; a SecurityCheckException from here lands in the
			// catch and is reported with the session-lost code.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(NewRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			RegisterDto dto = null;
			if (sessionVal != null) {
				try {
					// A value of another type makes the cast fail; the exception is swallowed, dto
					// stays null and the session-lost error below is raised.
					dto = (RegisterDto) sessionVal;
				} catch (Exception e) {
				}
			}

			if (dto == null) {
				throw new RegisterException(NewRegistrationConstants.SC_SESSION_LOST, "no-active-registration");
			}

			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");

			// Each missing parameter reads as an empty string, so the code simply gets shorter;
			// "1","2","3","4","5","6" gives "123456".
			String otpCode = otpCode1.concat(otpCode2).concat(otpCode3).concat(otpCode4).concat(otpCode5).concat(otpCode6);
			dto.setOtpCode(otpCode);
			// Stores the DTO again so the session copy carries the OTP before the worker reads it.
			psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);

			callVerifyOtpAndOnlineRegister(psession, dto, locale, resourceRequest);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("url", NewRegistrationUtil.getRegisPasswordUrl(resourceRequest));

			pw.println(jsonResponse.toString());
			log.info("=== VerifyOtpRegisResource End ===");
		} catch (Exception e) {
			log.error("Error while register customer: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Mapping: security failures get the session-lost code; API failures keep a positive
			// code with their raw message; CommonException and RegisterException treat the message
			// as a key to localize; anything else uses its own message or the localized
			// "failed-request".
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", NewRegistrationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof RegisterApiException) {
				RegisterApiException rae = (RegisterApiException) e;
				if (rae.getCode() > 0) {
					jsonResponse.put("code", rae.getCode());
				}
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof CommonException || e instanceof RegisterException) {
				if (e instanceof RegisterException) {
					RegisterException re = (RegisterException) e;
					if (re.getCode() > 0) {
						jsonResponse.put("code", re.getCode());
					}
				}
				jsonResponse.put("errorMessage", NewRegistrationUtil.getMessage(e.getMessage(), null, locale));
			} else {
				String msg = Validator.isNotNull(e.getMessage()) ? e.getMessage()
						: NewRegistrationUtil.getMessage("failed-request", null, locale);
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
	
	// Runs OTP verification and registration on a worker thread, waiting at most RESPONSE_TIMEOUT minutes.
	private void callVerifyOtpAndOnlineRegister(PortletSession psession, RegisterDto dto, Locale locale, PortletRequest request) throws Exception {
		// A fresh executor per call, always shut down in the finally block, so no worker thread
		// outlives the request.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Starts at one and reaches zero either when the worker finishes run or when the caller
		// gives up on timeout, so the await below cannot block forever.
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask ft = new FutureTask(psession, dto, locale, latch, request);
		boolean isTimeout = false;
		Future future = executor.submit(ft);
		try {
			future.get(RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			log.info("interrupt verifyOtp & userCreation service call");
			// Interrupts the worker; counting down here releases the await even though the worker
			// may still be running, and its own later countDown leaves the count at zero.
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		}
		latch.await();
		log.info("calling verifyOtp & userCreation done");
		// isDone is set only when verification and registration both completed; otherwise a
		// timeout becomes a 503 "failed-verify-otp", and a failure recorded by the worker is
		// rethrown.
		if (!ft.getIsDone()) {
			if (isTimeout) {
				throw new RegisterApiException(503, "failed-verify-otp");
			} else {
				if (ft.getException() != null) {
					throw ft.getException();
				}
			}

		}
	}


	// Runnable that does the service work and reports its outcome through isDone and exception
	// instead of through the Future.
	class FutureTask implements Runnable {

		private PortletSession psession;
		private RegisterDto dto;
		private Locale locale;
		private CountDownLatch latch;
		private Boolean isDone = false;
		private Exception exception = null;
		private PortletRequest request;

		public FutureTask(PortletSession psession, RegisterDto dto, Locale locale, CountDownLatch latch, PortletRequest request) {
			super();
			this.psession = psession;
			this.dto = dto;
			this.locale = locale;
			this.latch = latch;
			this.request = request;
		}
		
		public Boolean getIsDone() {
			return isDone;
		}

		public Exception getException() {
			return exception;
		}

		@Override
		public void run() {
			try {
				log.info("calling verifyOtp & onlieRegister service start");
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(),
						request);
				// The ServiceContext is rebuilt from the request and pushed here because it is
				// held per thread, and this code runs on the executor's thread.
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				NewRegistrationUtil.verifyOtp(request, psession, dto, locale);
				// A DTO without a login id still needs an online registration; one that has it is
				// only marked created and saved back to the session.
				if (Validator.isNull(dto.getLoginId())) {
					NewRegistrationUtil.onlineRegister(request, psession, dto, locale);
				} else {
					dto.setCreated(true);
					psession.setAttribute(NewRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
				}
				isDone = true;
				log.info("calling verifyOtp & onlieRegister service end");
			} catch (Exception e) {
				log.error("Error while calling verifyOtp & onlieRegister service: " + e.getMessage(), e);
				// Kept for the caller to rethrow once the latch opens.
				exception = e;
				Thread.currentThread().interrupt();
			}
			// Placed after the catch so the latch is released whether the work succeeded or threw
			// an Exception.
			latch.countDown();
		}
		
	}
}
