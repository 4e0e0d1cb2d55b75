<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="web.amfscp.newregistration.exception.RegisterApiException" %>

<portlet:actionURL name="<%= NewRegistrationConstants.REGIS_PASSWORD_ACTION %>" var="regisPasswordURL" />

<h2><liferay-ui:message key="new-password" /></h2>

<liferay-ui:error key="same-password" message="same-password" />
<liferay-ui:error key="password-hint" message="password-hint" />
<liferay-ui:error key="password-not-valid" message="password-not-valid" />
<liferay-ui:error key="user-data-not-found" message="user-data-not-found" />
<liferay-ui:error key="no-success-registration" message="no-success-registration" />
<liferay-ui:error key="failed-register-password" message="failed-register-password" />
<liferay-ui:error key="<%= RegisterApiException.class.getName() %>"><%= SessionErrors.get(renderRequest, RegisterApiException.class.getName()) %></liferay-ui:error>

<form action="${regisPasswordURL}" method="post">
	<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />
	<input name="<portlet:namespace />redirectUrl" type="hidden" value="<%= themeDisplay.getURLCurrent() %>" />
	<label><liferay-ui:message key="new-password" /> <input name="<portlet:namespace />newPwd" required type="password" /></label>
	<label><liferay-ui:message key="confirm-password" /> <input name="<portlet:namespace />confirmPwd" required type="password" /></label>
	<liferay-ui:message key="password-hint" />
	<button type="submit"><liferay-ui:message key="save-password" /></button>
</form>

<a href="${registerUrl}"><liferay-ui:message key="back" /></a>
