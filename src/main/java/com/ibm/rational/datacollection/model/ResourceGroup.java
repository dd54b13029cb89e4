/*
 * Describes one named data source and the settings to reach it. These are an RGType, a DBType and
 * an AuthType, a URL with user and password, a version, title, load type, modified-since string
 * and repository item ID, plus enable and support-query flags. It points back to a
 * BaseResourceGroup and keeps two separate DCSParameter lists, one from getDCSParameters and one
 * from getDCSThreadLocalParameters. isAvailable has no setter, so its value is not set through
 * this interface.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public abstract interface ResourceGroup extends NamedElement
{
    public abstract boolean isAvailable();

    public abstract boolean isEnable();

    public abstract void setEnable(boolean enable);

    public abstract String getLoadType();

    public abstract void setLoadType(String loadType);

    /**
     * The modified-since value is kept as a string, not as a date type.
     */
    public abstract String getModifiedSince();

    public abstract void setModifiedSince(String modifiedSince);

    public abstract boolean isSupportQuery();

    public abstract void setSupportQuery(boolean supportQuery);

    public abstract AuthType getAuthType();

    public abstract void setAuthType(AuthType authType);

    public abstract RGType getType();

    public abstract void setType(RGType type);

    public abstract DBType getDBType();

    public abstract void setDBType(DBType dbType);

    public abstract String getVersion();

    public abstract void setVersion(String version);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract String getURL();

    public abstract void setURL(String url);

    public abstract String getUser();

    public abstract void setUser(String user);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract String getRepoItemID();

    public abstract void setRepoItemID(String repoItemID);

    public abstract BaseResourceGroup getBaseResourceGroup();

    public abstract void setBaseResourceGroup(
            BaseResourceGroup baseResourceGroup);

    public abstract List<DCSParameter> getDCSParameters();

    public abstract List<DCSParameter> getDCSThreadLocalParameters();
}
