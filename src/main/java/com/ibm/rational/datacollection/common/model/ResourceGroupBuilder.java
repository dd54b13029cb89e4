package com.ibm.rational.datacollection.common.model;

import com.ibm.team.json.JSONObject;

/**
 * Collects the query bindings of one resource group and gives them as JSON.
 */
public class ResourceGroupBuilder extends BaseResourceGroupBuilder {

	/**
	 * Values are kept as the strings read from the bindings. enabled is not parsed as a boolean.
	 */
	private String baseResourceGroupUri;

	private String enabled;

	private String etag;

	private String baseURL;

	private String loadType;

	private String modifiedSince;

	public void setBaseResourceGroupUri(String baseResourceGroupUri) {
		this.baseResourceGroupUri = baseResourceGroupUri;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}

	public void setModifiedSince(String modifiedSince) {
		this.modifiedSince = modifiedSince;
	}

	/**
	 * @return the storage id of the resource group: the last segment of its URI
	 */
	public String getName() {
		String uri = getUri();
		// For ".../resourceGroups/rg42" this gives "rg42". A URI ending in '/' gives "", and one
		// without '/' is returned whole.
		return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * @return the JSON form, with the keys the resource group collection PUT reads back
	 */
	@Override
	public JSONObject getJSONObject() {
		// The base keys uri and dc:title go first, then the group keys are added to the same
		// object.
		JSONObject json = super.getJSONObject();
		putIfSet(json, "dcs:baseResourceGroup", baseResourceGroupUri); //$NON-NLS-1$
		putIfSet(json, "dcs:enabled", enabled); //$NON-NLS-1$
		putIfSet(json, "etag", etag); //$NON-NLS-1$
		putIfSet(json, "dcs:baseURL", baseURL); //$NON-NLS-1$
		putIfSet(json, "dcs:loadType", loadType); //$NON-NLS-1$
		// The prefixed form of XmlConstants.DCS_MODIFIEDSINCE.
		putIfSet(json, "dcs:modifiedSince", modifiedSince); //$NON-NLS-1$
		return json;
	}
}
