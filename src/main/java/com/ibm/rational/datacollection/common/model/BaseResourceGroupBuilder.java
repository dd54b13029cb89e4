package com.ibm.rational.datacollection.common.model;

import com.ibm.team.json.JSONObject;

/**
 * Collects the query bindings of one base resource group and gives them as JSON.
 */
public class BaseResourceGroupBuilder {

	private String uri;

	private String title;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the JSON form, keys "uri" and "dc:title"; unset values are left out
	 */
	public JSONObject getJSONObject() {
		// A new object on each call, which subclasses extend with their own keys.
		JSONObject json = new JSONObject();
		putIfSet(json, "uri", uri); //$NON-NLS-1$
		putIfSet(json, "dc:title", title); //$NON-NLS-1$
		return json;
	}

	protected static void putIfSet(JSONObject json, String key, String value) {
		// A null value leaves the key absent instead of writing a JSON null. An empty string is
		// still written.
		if (value != null)
			json.put(key, value);
	}
}
