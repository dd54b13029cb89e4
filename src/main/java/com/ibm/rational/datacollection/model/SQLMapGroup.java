/*
 * Extends MapGroup with lists of PureSQL statements and DCSParameter entries.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface SQLMapGroup extends MapGroup
{

    public abstract List<PureSQL> getPureSQLs();

    public abstract List<DCSParameter> getDCSParameters();
}
