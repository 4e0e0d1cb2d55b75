/*
 * Name, display name and category of the registration portlet; NEW_REGISTRATION is the portlet
 * name NewRegisAction binds to.
 */
package web.amfscp.newregistration.constants;

public class NewRegistrationPortletKeys {
	
	public static final String NEW_REGISTRATION = "NewRegistration_Portlet";
	public static final String DISPLAY_NAME = "New Registration";
	public static final String CATEGORY = "AMFSCP New Registration";
	
}
