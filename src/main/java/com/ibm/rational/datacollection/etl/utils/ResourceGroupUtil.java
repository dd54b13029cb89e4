/*
 * Keeps resource groups held by MapGroupStorage in step with caller edits: groups are added,
 * updated or removed under their base resource group. Each add or update first runs testConnection
 * and aborts with an ETLException when it returns a message. For groups that are not DB type,
 * setRepoItemID builds a repository URL from the group's host and application and calls
 * getRepoItemID, which parses the XML reply. For an RRCBaseResourceGroup of version 4,
 * getRelatedJTSResourceGroup reads rootservices to reach another server and picks the
 * JFSBaseResourceGroup member with the matching id. The class holds no state besides its logger.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.authentication.DCCHttpClient;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ResourceGroupUtil {
	protected final static Log logger= LogFactory
			.getLog(ResourceGroupUtil.class);
	/**
	 * Copies the editable fields of rg onto the stored group, and only once the connection test
	 * passes. The stored object, not rg, stays in the registry. Afterwards rg gets the stored
	 * repository id if it had none, plus the stored support-query flag.
	 */
	public static void updateResourceGroup(ResourceGroup rg) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, GeneralException {
		if(rg==null){
			//throw exception
			throw new ETLException("METHODS_ILLEGAL_PARAMETERS", "rg", "updateResourceGroup");
		}
		BaseResourceGroup brg=rg.getBaseResourceGroup();
		
		if(brg==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_BASERG_NULL",rg.getName());
		}
		
		// The lookup uses both rg's name and its base group's name; a null result means an update
		// never creates a group.
		ResourceGroup foundRG=MapGroupStorage.getResourceGroupFromBRG(rg.getName(), brg.getName());
		if(foundRG==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT", rg.getName());
		}
		
		// testConnection returns null on success, so any message aborts here before the stored
		// group is touched.
		String result=testConnection(rg.getURL(),rg.getUser(),rg.getPassword(),rg.getDBType(),rg.getAuthType(),rg.getBaseResourceGroup().getName());
		if(result != null){
			throw new ETLException("RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED");
		}
		
		foundRG.setEnable(rg.isEnable());
		// This runs before the copies below overwrite the stored fields, so the comparison still
		// sees the old stored values against rg's new ones.
		boolean needRetriveID = ModelUtil.needResourceGroupSetRepoID(foundRG, rg);
		
		foundRG.setTitle(rg.getTitle());
		foundRG.setVersion(rg.getVersion());
		foundRG.setAuthType(rg.getAuthType());
		foundRG.setURL(rg.getURL());
		foundRG.setDBType(rg.getDBType());
		foundRG.setUser(rg.getUser());
		foundRG.setPassword(rg.getPassword());
		foundRG.setType(rg.getType());
		foundRG.setLoadType(rg.getLoadType());
		foundRG.setModifiedSince(rg.getModifiedSince());
		
		List<DCSParameter> params=rg.getDCSParameters();
		List<DCSParameter> foundParams=foundRG.getDCSParameters();
		
		// The list returned by the stored group is cleared and refilled rather than replaced; the
		// same DCSParameter objects from rg are added, not copies.
		foundParams.clear();
		
		for(DCSParameter param : params){
			foundParams.add(param);
		}
		
		//set repository item id
		
		if(!"CustomBaseResourceGroup".equals(brg.getName())){
			// Groups under CustomBaseResourceGroup never fetch an id. Others fetch one only when
			// needResourceGroupSetRepoID reported a relevant change.
			if(needRetriveID){
				setRepoItemID(foundRG);	
			}
		}
		
		
		// This hands the stored id back to the caller's object even when no fetch happened.
		if(rg.getRepoItemID()==null){
			if(foundRG.getRepoItemID()!=null){
				rg.setRepoItemID(foundRG.getRepoItemID());
			}
		}
		
		rg.setSupportQuery(foundRG.isSupportQuery());
		
	}
	
	/**
	 * Registers rg itself under the stored base resource group of the same name, after swapping
	 * rg's base reference for that stored instance.
	 */
	public static void addResourceGroup(ResourceGroup rg) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, GeneralException {
		//check whether it is already in list or not
		if(rg==null){
			//throw exception
			throw new ETLException("METHODS_ILLEGAL_PARAMETERS", "rg", "updateResourceGroup");
		}
		BaseResourceGroup brg=rg.getBaseResourceGroup();
		
		if(brg==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_BASERG_NULL",rg.getName());
		}
		
		// Duplicates are detected by URL within the base group, so a second group with a different
		// name but the same URL is rejected.
		ResourceGroup foundRG=MapGroupStorage.getResourceGroupFromBRGByURL(rg.getURL(), brg.getName());
		if(foundRG!=null){
			throw new ModelException("RESOURCEGROUP_UTIL_ADD_ALREADY_EXIST",rg.getURL());
		}
				
		BaseResourceGroup foundBrg=MapGroupStorage.getBaseResourceGroupFromStorage(brg.getName());	
		if(foundBrg==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_UPDATEDBASERG_NULL",brg.getName());
		}
		rg.setBaseResourceGroup(foundBrg);//set base RG
       
		String result=testConnection(rg.getURL(),rg.getUser(),rg.getPassword(),rg.getDBType(),rg.getAuthType(),rg.getBaseResourceGroup().getName());
	    if(result != null){
		throw new ETLException("RESOURCEGROUP_UTIL_TEST_CONNECTION_FAILED");
	    }
		  //set repository item id
	    if(rg.isEnable()){
	    	if(!"CustomBaseResourceGroup".equals(foundBrg.getName())){
	    		 setRepoItemID(rg);
	    	}
	    }
	    // The append comes last, so a failed lookup, connection test or id fetch leaves the base
	    // group's list unchanged.
	    foundBrg.getResourceGroups().add(rg);
		
	}
	
	/**
	 * A null or empty name is ignored silently. An unknown name, or a group without a base group,
	 * throws.
	 */
	public static void deleteResourceGroup(String rgName) throws ETLException {
		if((rgName==null)||(rgName.length()==0)){
			return ;
		}
		
		ResourceGroup foundRG=MapGroupStorage.getResourceGroupFromStorage(rgName);	
		if(foundRG==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_DELETEDRG_NOEXISTANT",rgName);
		}
		
		BaseResourceGroup foundBRG=foundRG.getBaseResourceGroup();
		
		if(foundBRG==null){
			throw new ETLException("RESOURCEGROUP_UTIL_ERROR_UPDATEDRG_NOEXISTANT",rgName);
		}
		List<ResourceGroup> rgs= foundBRG.getResourceGroups();
		// Detaches in both directions: the group leaves the base group's list and loses its back
		// reference.
		rgs.remove(foundRG);
		foundRG.setBaseResourceGroup(null);
		foundRG=null;
	}
	
	/**
	 * Fetches and stores rg's repository item id; a null rg or a DB-type group returns without
	 * change.
	 */
	public static void setRepoItemID(ResourceGroup rg) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, GeneralException {
		if(rg == null){
			return ;
		}
		
		if(RGType.DB == rg.getType()){
			return ;
		}
		
		Set<String> uuids= MapGroupStorage.getMapGroupURIs();
		if(uuids==null){
			return ;
		}
		
		// Collects every group of every map group, enabled or not, as candidates passed to the
		// related-group lookup.
		List<ResourceGroup> rgs = new ArrayList<ResourceGroup>();
		for(String uuid: uuids){
			MapGroup mg= MapGroupStorage.getMapGroup(uuid);
			if(mg==null){
				continue ;
			}
			List<BaseResourceGroup> brgs=mg.getBaseResourceGroups();
			for(BaseResourceGroup brg: brgs){
				rgs.addAll(brg.getResourceGroups());
			}
		}
		
		StringBuilder repoBuilder = new StringBuilder();
		String host ;
		String app = null;
		ResourceGroup targetRG = rg;
		host=StringUtil.getHostURL(targetRG.getURL());
		BaseResourceGroup targetBRG = targetRG.getBaseResourceGroup();
		// an RRC 4.x resource group takes its repository id from the related JTS
		if(targetBRG!=null){
			if("RRCBaseResourceGroup".equals(targetBRG.getName())){
				// A version such as "4.0.1" takes this path, while "3.0" keeps rg's own URL.
				if(targetRG.getVersion().startsWith("4")){
					targetRG =getRelatedJTSResourceGroup(rgs, targetRG);
					if(targetRG == null){
						throw new ETLException("XML_UTIL_ERROR_RELATED_JTS_NONEXISTANT");
					}
					// From here host and app come from the related group's URL, and the id fetched
					// for it is stored on rg.
					host=StringUtil.getHostURL(targetRG.getURL());
				}
			}
		}
		if(targetRG !=null){
		app = StringUtil.getAppURL(targetRG.getURL());
		}
		
		// An URL with no application segment falls back to the "jts" application.
		if((app == null) || (app.length() == 0)){
			app = "jts";
		}
		repoBuilder.append(host).append("/").append(app).append("/rpt/repository/generic?fields=generic/com.ibm.team.repository.RepositoryRoot/itemId");
		
		String repoItemID;
		try {
			// getRepoItemID swallows its own errors and returns null, so every transport or parse
			// failure surfaces here as the empty-id ModelException.
			repoItemID = getRepoItemID(targetRG,repoBuilder.toString());
			if(repoItemID == null){
				throw new ModelException("RESOURCEGROUP_UTIL_EMPTY_REPO_ID",targetRG.getURL());
			}
			rg.setRepoItemID(repoItemID);
		} catch (Exception e) {
			// A GeneralException passes through unchanged; any other exception is wrapped with the
			// target URL.
			if(e instanceof GeneralException){
				throw (GeneralException)e;
			}
			throw new ModelException("RESOURCEGROUP_UTIL_EMPTY_REPO_ID", e, targetRG.getURL());
		}
	}
	
	/**
	 * Gathers the enabled groups of all map groups, skipping ones already collected by equals,
	 * then fetches ids for those still lacking one.
	 */
	public static void setRepoItemIDs() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, GeneralException {
		Set<String> uuids= MapGroupStorage.getMapGroupURIs();
		List<ResourceGroup> rgs = new ArrayList<ResourceGroup>();
		if(uuids==null){
			return ;
		}
		for(String uuid: uuids){
			MapGroup mg= MapGroupStorage.getMapGroup(uuid);
			if(mg==null){
				continue ;
			}
			List<BaseResourceGroup> brgs=mg.getBaseResourceGroups();
			for(BaseResourceGroup brg: brgs){
				List<ResourceGroup> temprgs = brg.getResourceGroups();
				for(ResourceGroup rg: temprgs){
					if((rg.isEnable())&&(!rgs.contains(rg))){
						rgs.add(rg);
					}
				}
			}
		}
		for(ResourceGroup rg : rgs){
			if(rg.getRepoItemID() == null){
				try {
					setRepoItemID(rg);
				} catch (Exception e) {
					// Each failure is only logged, so one unreachable server does not stop the
					// remaining groups.
					logger.error("setRepoItemIDs failed", e);
				}
			}
		}
	}
	
	
	/**
	 * Sends a GET with the group's credentials and auth type, parses the body as XML and extracts
	 * the repository item string. It returns null for null arguments, an empty body, an unparsable
	 * document or any exception.
	 */
	public static String getRepoItemID(ResourceGroup rg,String repoURL) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, GeneralException {
		String result=null;
		if((rg==null)||(repoURL==null)){	
			return result;
		}
			
			InputStream in=null;
				
			DCCHttpClient client = null;
			HttpResponse response = null;
			try {
				
				 client=new DCCHttpClient(rg.getUser(),rg.getPassword(),rg.getAuthType());
				 HttpUriRequest request =new HttpGet(repoURL);
				 response = client.execute(request);
				 in= response.getEntity().getContent();
				if (in == null) {
					return result;
				}
				Document doc = XMLUtil.getDoc(in);
				if (doc == null) {
					return result;
				}
				
				result = XMLUtil.getRepoItemStr(doc);
				
			} catch (Exception e) {	
				//discard exception
				return result;
			}
			finally{
				// Connections are released only when a response was obtained.
				if(response != null){
					client.cleanupConnections(response,false);
				}
			}
		
		return result;
		
		
	}
	
	/**
	 * Returns null when the connection works and a message otherwise. type is a base resource
	 * group name that selects how to test. A null baseURL, type or authType also returns null.
	 */
	public static String testConnection(String baseURL,
			String user,
			String password,
			DBType dbType,
			AuthType authType,
			String type) throws GeneralException {
		String result = null;
		if((baseURL == null)||(type==null)||(authType==null)){
			return result;
		}
		StringBuilder resultBuilder = new StringBuilder();
		int returnCode = HttpStatus.SC_OK;

		// RDBBaseResourceGroup only tries to open and close a pool connection; an ETLException
		// propagates, and otherwise the result stays null.
		if ("RDBBaseResourceGroup".equals(type)) {
			Connection con = null;
			try {
				con = ConnectionPool.createConnection(dbType, baseURL,
						user, password, false, true, null);

			} catch (ETLException e) {
				throw e;
			} finally {
				if (con != null) {
					ConnectionPool.closeConection(con);
				}
			}

		} else {
			// Other types send a GET to an URL derived from baseURL and type, after validating it.
			String url = XMLUtil.getWholeURL(baseURL,type);
			StringUtil.validateURL(url);
			HttpResponse response =null;
			DCCHttpClient client= null;
			try {
				client=new DCCHttpClient(user,password,authType);
				HttpUriRequest request = new HttpGet(url);
				response = client.execute(request);
				// A null response leaves returnCode at SC_OK, which counts as success.
				if (response != null) {
					returnCode = response.getStatusLine().getStatusCode();
					result = response.getStatusLine().getReasonPhrase();
				}
			} catch (GeneralException e) {
				throw e;
			}finally{
				 if(response != null){
					 client.cleanupConnections(response, false);
				 }
			}
			// For example, status 401 with reason "Unauthorized" returns "Unauthorized", while 500
			// with no reason phrase returns the localized prefix followed by "500".
			if (HttpStatus.SC_OK == returnCode) {
				result = null;
			} else if (result != null) {
				result =resultBuilder.append(result).toString();
			} else {
				result = resultBuilder
						.append(ETLMessages.getServerString("RESOURCEGROUP_UTIL_HTTP_CODE"))
						.append(returnCode).toString();
			}
		}

		return result;
	}
	
	/**
	 * Finds the JFSBaseResourceGroup member whose stored repository id equals the id reported by
	 * the server named in rmRG's rootservices document. Any exception, non-200 status or missing
	 * piece yields null, which setRepoItemID turns into an ETLException.
	 */
	private static ResourceGroup getRelatedJTSResourceGroup(List<ResourceGroup> rgs, ResourceGroup rmRG) throws GeneralException {
		ResourceGroup result=null;
		
		DCCHttpClient client = new DCCHttpClient(rmRG.getUser(),rmRG.getPassword(),rmRG.getAuthType());
		
		HttpResponse response = null;
		try {	
			 String app = null;
	
			String url=StringUtil.getHostURL(rmRG.getURL());
			app = StringUtil.getAppURL(rmRG.getURL());
			if(app!=null){
				url=url+"/"+app;
			}
			HttpUriRequest request =new HttpGet(url+"/rootservices");
			 response = client.execute(request);
			
			 if((response == null) || (HttpStatus.SC_OK!=response.getStatusLine().getStatusCode())) {
				 return result;
			 }
			 InputStream in = null ;
			
			in= response.getEntity().getContent();
			if(in != null){
				Document doc = XMLUtil.getDoc(in);
				if(doc != null){
					String jtsUrl = XMLUtil.getJtsUrlStr(doc);
					if(jtsUrl != null){
						// The first response is released before the client is reused; the finally
						// block releases the second.
						client.cleanupConnections(response, false);
					    request =new HttpGet(jtsUrl+"/rpt/repository/generic?fields=generic/com.ibm.team.repository.RepositoryRoot/itemId");
					     response = client.execute(request);
					     
					     if((response == null) || (HttpStatus.SC_OK!=response.getStatusLine().getStatusCode())) {
							 return result;
						 }
					     in= response.getEntity().getContent();
							if(in != null){
								 doc = XMLUtil.getDoc(in);
								if(doc != null){
									String repoId = XMLUtil.getRepoItemStr(doc);
									
									if(repoId != null){
										
										BaseResourceGroup jtsBRG = MapGroupStorage.getBaseResourceGroupFromStorage("JFSBaseResourceGroup");
										if(jtsBRG != null){
											List<ResourceGroup> jtsRGs = jtsBRG.getResourceGroups();
											for(ResourceGroup jtsRG: jtsRGs){
												// Only groups that already hold a repository id can
												// match.
												if((jtsRG.getRepoItemID() != null)&&jtsRG.getRepoItemID().equals(repoId)){
													result = jtsRG;
													break;
												}
											}
										}
									}
								}
							}
					}
				}
			}		
				
		} catch (Exception e) {	
			//discard exception
			return result;
		}
		finally{
			if(response != null){
				client.cleanupConnections(response,false);
			}
		}
		return result;
	}
}
