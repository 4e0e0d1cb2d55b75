// Stand-in for the maker's parameter maintenance service (not served by any registry): groups from
// stubs-data/parameters.csv.
package svc.amfs.parameter.maintenance.service;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

public class ParameterMaintenanceGroupLocalServiceUtil {

	public static ParameterMaintenanceGroup findByCode(String code) throws Exception {
		for (String[] record : ParameterMaintenanceLocalServiceUtil.records) {
			if (record[1].equals(code)) {
				return new ParameterMaintenanceGroup(Long.parseLong(record[0]));
			}
		}

		throw new Exception("No parameter maintenance group with code " + code);
	}
}
