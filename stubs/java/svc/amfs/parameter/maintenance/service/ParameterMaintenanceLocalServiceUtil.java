// Stand-in for the maker's parameter maintenance service (not served by any registry): parameters
// from stubs-data/parameters.csv.
package svc.amfs.parameter.maintenance.service;

import java.util.ArrayList;
import java.util.List;

import portal.standin.DataFile;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

public class ParameterMaintenanceLocalServiceUtil {

	/** groupId,groupCode,paramCode,paramValue */
	static final List<String[]> records = DataFile.read("parameters.csv");

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(long groupId, String paramCode) {
		List<ParameterMaintenance> found = new ArrayList<>();

		for (String[] record : records) {
			if (Long.parseLong(record[0]) == groupId && record[2].equals(paramCode)) {
				found.add(new ParameterMaintenance(record[3]));
			}
		}

		return found;
	}
}
