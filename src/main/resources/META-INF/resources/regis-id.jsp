<%@ include file="/init.jsp" %>

<h2><liferay-ui:message key="register-with-ktp" /></h2>

<c:set value="identityNo" var="numberField" />
<c:set value="identity-number" var="numberLabel" />
<c:set value="<%= NewRegistrationConstants.TYPE_KTP %>" var="formType" />

<%@ include file="/regis-form.jspf" %>
