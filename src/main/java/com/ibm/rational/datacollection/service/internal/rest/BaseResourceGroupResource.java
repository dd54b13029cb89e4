/*
 * Serves GET on the base resource group collection as a JSON array, with one object per group
 * returned by the query helper through a client bound to this request; any deeper path answers
 * 405.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.BaseResourceGroupBuilder;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.team.json.JSONArray;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseResourceGroupResource extends AbstractStorageResource {

	@Override
	public String getResourceName() {
		// Name of the storage resource this class handles, which is also the last segment of the
		// collection path.
		return "baseResourceGroup";
	}

	/***************************************************************************
	 * GET REST APIs
	 **************************************************************************/
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, AbstractDataCollectionService context)
			throws GeneralException {

		String[] segments = relativeUri.split("/");

		JfsClient jfsClient = new JfsClient(request, response, context);
		// Two segments come from a/baseResourceGroup or from /baseResourceGroup, where the leading
		// slash yields an empty first segment. A trailing id or further path makes more segments
		// and falls through to 405.
		if (segments.length == 2) { // ../baseResourceGroup
			List<BaseResourceGroupBuilder> collections = QueryHelper
					.queryBaseResourceGroupCollection(jfsClient);
			JSONArray jsonArray = new JSONArray();
			for (BaseResourceGroupBuilder baseResourceGroupBuilder : collections) {
				jsonArray.add(baseResourceGroupBuilder.getJSONObject());
			}

			writeJsonResponse(response, jsonArray);
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}
}
