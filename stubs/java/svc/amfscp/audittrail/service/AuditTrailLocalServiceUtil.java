// Stand-in for the maker's audit trail service (not served by any registry): keeps the entries in
// memory and logs them.
package svc.amfscp.audittrail.service;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.portlet.PortletRequest;

public class AuditTrailLocalServiceUtil {

	private static final Log log = LogFactoryUtil.getLog(AuditTrailLocalServiceUtil.class);

	private static final List<String> entries = new CopyOnWriteArrayList<>();

	public static void saveAuditTrail(PortletRequest request, String className, String classPK, Object model, String action) {
		String entry = action + " " + className + " " + classPK + " by " + request.getRemoteUser() + ": " + model;

		entries.add(entry);
		log.info("Audit trail: " + entry);
	}

	public static List<String> getAuditTrails() {
		return entries;
	}
}
