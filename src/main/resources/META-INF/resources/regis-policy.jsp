<%@ include file="/init.jsp" %>

<h2><liferay-ui:message key="register-with-policy" /></h2>

<c:set value="policyNo" var="numberField" />
<c:set value="policy-number" var="numberLabel" />
<c:set value="<%= NewRegistrationConstants.TYPE_POLICY %>" var="formType" />

<%@ include file="/regis-form.jspf" %>
