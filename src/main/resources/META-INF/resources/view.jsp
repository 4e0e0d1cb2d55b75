<%@ include file="/init.jsp" %>

<liferay-ui:error key="no-active-registration" message="no-active-registration" />
<liferay-ui:error key="no-success-registration" message="no-success-registration" />

<c:if test="${successRegis}">
	<div class="alert alert-success"><liferay-ui:message key="success-registration" /></div>
</c:if>

<ul>
	<li><a href="${regisWithPolicyUrl}"><liferay-ui:message key="register-with-policy" /></a></li>
	<li><a href="${regisWithIdUrl}"><liferay-ui:message key="register-with-ktp" /></a></li>
</ul>
