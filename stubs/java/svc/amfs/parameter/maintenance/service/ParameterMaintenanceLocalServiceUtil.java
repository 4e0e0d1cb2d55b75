// Stand-in for the maker's parameter maintenance service (not served by any registry): parameters
// from stubs-data/parameters.csv.
package svc.amfs.parameter.maintenance.service;

import java.util.ArrayList;
import java.util.List;

import portal.standin.DataFile;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

public class ParameterMaintenanceLocalServiceUtil {

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(long groupId, String paramCode) {
		List<ParameterMaintenance> found = new ArrayList<>();

		for (String[] record : DataFile.read("parameters.csv")) {
			if (Long.parseLong(record[0]) == groupId && record[2].equals(paramCode)) {
				found.add(new ParameterMaintenance(record[3]));
			}
		}

		return found;
	}
}
