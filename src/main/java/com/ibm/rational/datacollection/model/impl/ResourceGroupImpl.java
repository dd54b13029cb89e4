/*
 * Describes a resource group: its connection details (URL, user, password, auth and database
 * type), its type, version and title, a base resource group, loading options and a list of
 * parameters. Availability combines the enable flag with a type check, so a data service group
 * must also have a non-blank repository item ID. Parameters live in one shared list, and
 * getDCSThreadLocalParameters gives each calling thread its own copies, taken the first time that
 * thread asks. toString builds a one-line summary for display.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.util.ArrayList;
import java.util.List;

public class ResourceGroupImpl extends NamedElementImpl implements
		ResourceGroup {

	/**
	 * A group starts enabled and able to take queries until a setter changes either flag.
	 */
	private boolean enable = true;
	private boolean supportQuery = true;
	
	private AuthType authType = null;
	private RGType type = null;
	private DBType dbType = null;
	
	private String version = null;
	private String title = null;
	private String url = null;
	private String user = null;
	private String password = null;
	private String repoItemID = null;
	/**
	 * Load type starts as "D" rather than null, so toString shows it unless it is set to null.
	 */
	private String loadType = "D";
	private String modifiedSince = null;

	private BaseResourceGroup baseRG = null;
	private List<DCSParameter> parameters = null;
	/**
	 * Created once by getDCSThreadLocalParameters and kept afterwards; each thread's value is a
	 * separate list.
	 */
	private ThreadLocal<List<DCSParameter>> localParameters = null;

	public ResourceGroupImpl(String name) {
		super(name);
	}

	@Override
	public boolean isAvailable() {
		// A DATASERVICE group whose repository item ID is null, empty or only whitespace is
		// unavailable even when enabled; for example an ID of "  " trims to "" and returns false.
		// Any other type, or a null type, falls through to the enable flag.
		if (RGType.DATASERVICE.equals(getType())
				&& (repoItemID == null || repoItemID.trim().equals(""))) {
			return false;
		}
		return this.enable;
	}

	@Override
	public boolean isEnable() {
		return this.enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public boolean isSupportQuery() {
		return this.supportQuery;
	}

	@Override
	public void setSupportQuery(boolean supportQuery) {
		this.supportQuery = supportQuery;
	}
	
	@Override
	public AuthType getAuthType() {
		return authType;
	}

	@Override
	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	@Override
	public RGType getType() {
		return type;
	}

	@Override
	public void setType(RGType type) {
		this.type = type;
	}

	@Override
	public DBType getDBType() {
		return dbType;
	}
	
	@Override
	public void setDBType(DBType dbType) {
		this.dbType = dbType;		
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getURL() {
		return url;
	}

	@Override
	public void setURL(String url) {
		this.url = url;

	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	public String getRepoItemID() {
		return this.repoItemID;
	}

	@Override
	public void setRepoItemID(String repoItemID) {
		this.repoItemID = repoItemID;
	}
	
	@Override
	public String getLoadType() {
		return loadType;
	}

	@Override
	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}
	
	@Override
	public String getModifiedSince() {
		return modifiedSince;
	}

	@Override
	public void setModifiedSince(String modifiedSince) {
		this.modifiedSince = modifiedSince;
	}

	@Override
	public BaseResourceGroup getBaseResourceGroup() {
		return baseRG;
	}

	@Override
	public void setBaseResourceGroup(BaseResourceGroup baseRG) {
		this.baseRG = baseRG;
	}

	@Override
	public List<DCSParameter> getDCSParameters() {
		// This is the shared list; a change made here reaches a thread's list only if that thread
		// has not yet called getDCSThreadLocalParameters, because its copies are taken at that
		// first call.
		if (parameters == null) {
			parameters = new ArrayList<DCSParameter>();
		}
		
		return parameters;
	}
	
	@Override
	public synchronized List<DCSParameter> getDCSThreadLocalParameters() {
		// The ThreadLocal is created lazily, once: synchronized so that two threads calling this
		// at once share it and keep their own per-thread lists.
		if (localParameters == null) {
			// The shared list must exist before initialValue iterates over it.
			if (parameters == null) {
				parameters = new ArrayList<DCSParameter>();
			}
			// each thread gets its own copies of the shared parameters
			localParameters = new ThreadLocal<List<DCSParameter>>() {
				@Override
				protected List<DCSParameter> initialValue() {
					List<DCSParameter> localParameters = new ArrayList<DCSParameter>();
					// Each entry is rebuilt through ModelUtil from the shared parameter's name,
					// value and transformation, keeping the shared list's order.
					for (DCSParameter p : parameters) {
						localParameters.add(ModelUtil.createDCSParameter(p
								.getName(), p.getValue(), p.getTransformation()));
					}
					return localParameters;
				}
			};
		}	
		// The first call on a given thread runs initialValue; later calls on that thread return
		// the same list.
		return localParameters.get();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(name == null ? "" : name)
				.append(" | Title: ").append(title == null ? "" : title)
				.append(" | Type: ").append(type);

		// Optional parts (DB type, version, base group, repository ID, load type, modified-since)
		// are appended only when set, so an unset value leaves no label.
		if (dbType != null) {
			sb.append(new StringBuilder(" | DB Type: ").append(dbType));
		}

		if (version != null) {
			sb.append(new StringBuilder(" | Version : ").append(version));
		}

		// A set password shows as a mask only, so this output never carries the credential.
		sb.append(" | URL: ").append(url == null ? "" : url)
				.append("\n| Auth Type: ").append(authType)
				.append(" | User: ").append(user == null ? "" : user)
				.append(" | Password: ")
				.append(password == null ? "" : "******"); //$NON-NLS-1$ //$NON-NLS-2$

		if (baseRG != null) {
			sb.append(" | Base Resource Group: ")
					.append(baseRG == null ? "" : baseRG);
		}

		if (repoItemID != null) {
			sb.append(" | Repository Item ID: ").append(
					repoItemID == null ? "" : repoItemID);
		}

		if (loadType != null) {
			sb.append(" | Load Type: ").append(
					loadType == null ? "" : loadType);
		}
		
		if (modifiedSince != null) {
			sb.append(" | Modified Since: ").append(
					modifiedSince == null ? "" : modifiedSince);
		}
		
		sb.append(" | Support Query: ").append(isSupportQuery())
				.append(" | Enable: ").append(enable);

		// Each parameter is followed by " | ", so two parameters print as "[p1 | p2 | ]".
		if (parameters != null && parameters.size() > 0) {
			sb.append(" | Parameters : [");
			for (DCSParameter p : parameters) {
				sb.append(p.toString()).append(" | ");
			}
			sb.append("]");
		}

		return sb.toString();
	}
}
