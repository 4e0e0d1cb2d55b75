<%@ include file="/init.jsp" %>

<portlet:resourceURL id="<%= NewRegistrationConstants.GENERATE_OTP_RESOURCE %>" var="generateOtpURL" />
<portlet:resourceURL id="<%= NewRegistrationConstants.RESET_RESOURCE %>" var="resetURL" />

<h2><liferay-ui:message key="phone-number" /></h2>

<form onsubmit="return <portlet:namespace />send(this, '${generateOtpURL}');">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<input name="<portlet:namespace />type" type="hidden" value="${type}" />
	<input name="<portlet:namespace />formPhone" type="hidden" value="true" />
	<label><liferay-ui:message key="phone-number" /> +<%= NewRegistrationConstants.PREFIX_PHONE_NO %> <input name="<portlet:namespace />phoneNo" pattern="\d+" required /></label>
	<p><liferay-ui:message arguments="${fstExpTimeout}" key="otp-timeout" /></p>
	<button type="submit"><liferay-ui:message key="send-otp" /></button>
	<p class="message"></p>
</form>

<form data-next="${registerUrl}" onsubmit="return <portlet:namespace />send(this, '${resetURL}');">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<button type="submit"><liferay-ui:message key="back" /></button>
	<p class="message"></p>
</form>
