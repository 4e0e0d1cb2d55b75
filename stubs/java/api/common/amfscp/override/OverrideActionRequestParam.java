// Stand-in for the maker's common API module (not served by any registry): an action request that
// also carries the given values as parameters.
package api.common.amfscp.override;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.filter.ActionRequestWrapper;

public class OverrideActionRequestParam extends ActionRequestWrapper {

	private final Map<String, String[]> parameters;

	public OverrideActionRequestParam(ActionRequest request, Map<String, Object> values) {
		super(request);

		parameters = new HashMap<>(request.getParameterMap());

		for (Map.Entry<String, Object> entry : values.entrySet()) {
			parameters.put(entry.getKey(), new String[] {String.valueOf(entry.getValue())});
		}
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);

		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public java.util.Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}
}
