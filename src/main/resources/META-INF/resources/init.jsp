<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<%@ page import="web.amfscp.newregistration.constants.ErrorConstants" %>
<%@ page import="web.amfscp.newregistration.constants.NewRegistrationConstants" %>

<liferay-theme:defineObjects />
<portlet:defineObjects />

<script>
	// The texts of the reply codes that have one; any other reply shows its own errorMessage.
	var <portlet:namespace />codeTexts = {
		<%= NewRegistrationConstants.SC_CUSTOMER_NOT_FOUND %>: '<liferay-ui:message key="<%= ErrorConstants.ERROR_NOT_FOUND %>" unicode="<%= true %>" />',
		<%= NewRegistrationConstants.SC_CUSTOMER_EXIST %>: '<liferay-ui:message key="<%= ErrorConstants.ERROR_CUSTOMER_EXIST %>" unicode="<%= true %>" />',
		<%= NewRegistrationConstants.SC_INVALID_PHONE %>: '<liferay-ui:message key="<%= ErrorConstants.ERROR_INVALID_PHONE %>" unicode="<%= true %>" />',
		503: '<liferay-ui:message key="failed-verify-otp" unicode="<%= true %>" />'
	};

	// Posts a form to a resource command and follows its JSON reply: on to url / urlOtp, or the form's
	// data-next page, else the text of the reply's code or its message under the form.
	function <portlet:namespace />send(form, resourceURL) {
		fetch(resourceURL, {method: 'POST', body: new FormData(form), credentials: 'same-origin'})
			.then(function (response) { return response.json(); })
			.then(function (reply) {
				var next = reply.url || reply.urlOtp || form.getAttribute('data-next');

				if (reply.status == 200 && next) {
					window.location.href = next;
				}
				else {
					form.querySelector('.message').textContent =
						<portlet:namespace />codeTexts[reply.code] || reply.errorMessage || reply.notesOtp || '';
				}
			});

		return false;
	}
</script>
