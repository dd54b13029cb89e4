/*
 * Extends a map group with a list of pure SQL entries and a list of parameters, each created empty
 * on first request and returned live.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.SQLMapGroup;

import java.util.ArrayList;
import java.util.List;

public class SQLMapGroupImpl extends MapGroupImpl implements SQLMapGroup {
	private List<PureSQL> pureSQLs = null;

	private List<DCSParameter> parameters = null;

	public SQLMapGroupImpl(String name) {
		super(name);
	}

	@Override
	public List<PureSQL> getPureSQLs() {
		if (pureSQLs == null) {
			pureSQLs = new ArrayList<PureSQL>();
		}
		return pureSQLs;
	}

	@Override
	public List<DCSParameter> getDCSParameters() {
		if (parameters == null) {
			parameters = new ArrayList<DCSParameter>();

		}
		return parameters;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof SQLMapGroup) {
			SQLMapGroup objMg = (SQLMapGroup) obj;
			// Needs equal parameter and SQL lists, compared element by element in order by
			// List.equals, and then the parent's name-and-title test; because the getters create
			// empty lists, a group with no entries equals one whose lists were never requested.
			if (getDCSParameters().equals(objMg.getDCSParameters())
					&& getPureSQLs().equals(objMg.getPureSQLs())) {
				result = true;
			}
		}

		if (result && super.equals(obj)) {
			return true;
		}

		return false;		
	}	
}
