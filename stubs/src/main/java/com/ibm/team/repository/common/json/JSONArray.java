// Stand-in for the host's API: the repository's own JSON array type, printed as JSON text.
package com.ibm.team.repository.common.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of the repository layer.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the JSON text of this array
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String toString() {
		com.ibm.team.json.JSONArray json = new com.ibm.team.json.JSONArray();
		((List) json).addAll(this);
		return json.toString();
	}
}
