// Stand-in for the maker's parameter maintenance service (not served by any registry).
package svc.amfs.parameter.maintenance.model;

public class ParameterMaintenance {

	private final String paramValue;

	public ParameterMaintenance(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getParamValue() {
		return paramValue;
	}
}
