<%@ include file="/init.jsp" %>

<%@ page import="web.amfscp.newregistration.util.NewRegistrationUtil" %>

<portlet:resourceURL id="<%= NewRegistrationConstants.VERIFY_OTP_RESOURCE %>" var="verifyOtpURL" />
<portlet:resourceURL id="<%= NewRegistrationConstants.RESEND_OTP_RESOURCE %>" var="resendOtpURL" />
<portlet:resourceURL id="<%= NewRegistrationConstants.RESET_RESOURCE %>" var="resetURL" />

<h2><liferay-ui:message key="otp-code" /></h2>

<p><liferay-ui:message arguments="${phoneEntered}" key="otp-sent-to" /></p>
<p><liferay-ui:message arguments="${fstExpTimeout}" key="otp-timeout" /></p>

<form onsubmit="return <portlet:namespace />send(this, '${verifyOtpURL}');">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<c:forEach begin="1" end="6" var="i">
		<input maxlength="1" name="<portlet:namespace />otpCode${i}" pattern="\d" required size="1" />
	</c:forEach>
	<button type="submit"><liferay-ui:message key="verify-otp" /></button>
	<p class="message"></p>
</form>

<form data-next="<%= NewRegistrationUtil.getRegisOtpUrl(renderRequest) %>" onsubmit="return <portlet:namespace />send(this, '${resendOtpURL}');">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<button type="submit"><liferay-ui:message key="resend-otp" /></button>
	<p class="message"></p>
</form>

<c:if test="${isMultiPhone}">
	<a href="${urlPhone}"><liferay-ui:message key="use-another-number" /></a>
</c:if>
<form data-next="${registerUrl}" onsubmit="return <portlet:namespace />send(this, '${resetURL}');">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<button type="submit"><liferay-ui:message key="back" /></button>
	<p class="message"></p>
</form>
