<%@ include file="/init.jsp" %>

<%@ page import="web.amfscp.newregistration.util.NewRegistrationUtil" %>

<div class="alert alert-danger"><liferay-ui:message key="failed-request" /></div>

<a href="<%= NewRegistrationUtil.getRegisterUrl(renderRequest) %>"><liferay-ui:message key="back" /></a>
