// Stand-in for the host's API: the repository's own JSON object type, printed as JSON text.
package com.ibm.team.repository.common.json;

import java.util.LinkedHashMap;

/**
 * A JSON object of the repository layer.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the JSON text of this object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		com.ibm.team.json.JSONObject json = new com.ibm.team.json.JSONObject();
		json.putAll(this);
		return json.toString();
	}
}
