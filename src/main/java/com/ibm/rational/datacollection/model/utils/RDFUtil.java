/*
 * Loads Turtle documents into Jena models and reads values out of them. Helpers fetch one or all
 * objects of a property as strings or resources, map namespace URIs to the model enums, and split
 * a loaded model into smaller per-resource models. The getModel overloads come first; the
 * splitters then pick resources by a base-URL property or by an exact rdf:type URI and copy their
 * statements into fresh default models. All methods are static and keep no state between calls.
 */
package com.ibm.rational.datacollection.model.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.FileManager;
import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.atlas.io.IO;

public class RDFUtil {

	/**
	 * Jena language names accepted by Model.read; the loaders here only use RDF_TYPE_TTL, so
	 * content in another syntax has to be read some other way.
	 */
	public final static String RDF_TYPE_XML = "RDF/XML";
	public final static String RDF_TYPE_N3 = "N3";
	public final static String RDF_TYPE_NTRIPLE = "N-TRIPLE";
	public final static String RDF_TYPE_TURTLE = "TURTLE";
	public final static String RDF_TYPE_TTL = "TTL";

	/**
	 * Always parses as Turtle with an empty base URI, whatever the file extension. It returns the
	 * model filled by read, and closes the opened stream.
	 */
	public static Model getModel(String filepath) {
		Model result = null;
		Model model = ModelFactory.createDefaultModel();
		InputStream in = FileManager.get().open(filepath);
		try {
			result = model.read(in, "", RDFUtil.RDF_TYPE_TTL);
		} finally {
			IO.closeSilent(in);
		}
		return result;
	}

	/**
	 * Parses the reader's content as Turtle with an empty base URI; unlike the path overload, the
	 * reader is left open and closing it is the caller's job.
	 */
	public static Model getModel(Reader in) {
		Model model = ModelFactory.createDefaultModel();
		return model.read(in, "", RDFUtil.RDF_TYPE_TTL);
	}

	/**
	 * Returns the type of the first typed resource the iterator yields, or null when no resource
	 * has rdf:type; with several typed resources the answer depends on iteration order, so it
	 * suits models holding one, such as those from getBaseResourceGroupsFromModel.
	 */
	public static String getRdfType(Model model) {
		ResIterator resIt = model.listResourcesWithProperty(Common.RDF_TYPE_PROP);
		Statement stmt;
		while (resIt.hasNext()) {
			Resource resource = resIt.next();
			stmt = resource.getProperty(Common.RDF_TYPE_PROP);
			if (stmt != null) {
				return stmt.getObject().toString();
			}
		}
		return null;
	}
	
	public static String getRdfType(Resource resource) {
		Statement stmt = resource.getProperty(Common.RDF_TYPE_PROP);
		if (stmt != null) {
			return stmt.getObject().toString();
		}
		return null;
	}
	
	/**
	 * Gives the object of one statement for the property as a string, or null when the resource,
	 * property or statement is missing; the splitters below compare this string against rdf:type
	 * URIs.
	 */
	public static String getPropertyValue(Resource resource, Property property) {
		String result = null;
		if (resource != null && property != null) {
			Statement stmt = resource.getProperty(property);
			if (stmt != null) {
				result = stmt.getObject().toString();
			}
		}
		return result;
	}
	
	/**
	 * Returns null rather than an empty list when no statement matches, because the list is only
	 * created once a first statement is seen, so callers must check for null.
	 */
	public static List<String> getPropertyValueList(Resource resource, Property property) {
		List<String> result = null;
		if (resource != null && property != null) {
			StmtIterator stmtIt = resource.listProperties(property);
			while (stmtIt.hasNext()) {
				if (result == null) {
					result = new ArrayList<String>();
				}
				Statement stmt = stmtIt.next();
				String value = stmt.getObject().toString();
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}

	/**
	 * Single-valued counterpart of getChildResources, with the same null results for a missing
	 * resource, property or statement.
	 */
	public static Resource getPropertyResource(Resource resource, Property property) {
		Resource result = null;
		if (resource != null && property != null) {
			Statement stmt = resource.getProperty(property);
			if (stmt != null) {
				result = stmt.getObject().asResource();
			}
		}
		return result;
	}
	
	/**
	 * Same null-or-list contract as getPropertyValueList, but keeps the objects as resources so
	 * callers can follow them to their own properties.
	 */
	public static List<Resource> getChildResources(Resource resource, Property property) {
		List<Resource> result = null;
		if (resource != null && property != null) {
			StmtIterator stmtIt = resource.listProperties(property);
			while (stmtIt.hasNext()) {
				if (result == null) {
					result = new ArrayList<Resource>();
				}
				Statement stmt = stmtIt.next();
				Resource rs = stmt.getObject().asResource();
				if (rs != null) {
					result.add(rs);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike getPropertyValue, this does not accept a null resource.
	 */
	public static String getRDFResource(Resource resource) {
		Statement stmt = resource.getProperty(Common.RDF_RESOURCE_PROP);
		if (stmt != null) {
			return stmt.getObject().toString();
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match; null or any unknown URI falls back to NONE.
	 */
	public static AuthType getAuthTypeFromString(String auth) {
		AuthType result = AuthType.NONE;
		if ("http://jazz.net/ns/dcs#NoneAuthentication".equals(auth)) {
			result = AuthType.NONE;
		} else if ("http://jazz.net/ns/dcs#BasicAuthentication".equals(auth)) {
			result = AuthType.BASIC;
		} else if ("http://jazz.net/ns/dcs#FormAuthentication".equals(auth)) {
			result = AuthType.FORM;
		} else if ("http://jazz.net/ns/dcs#OAuthAuthentication".equals(auth)) {
			result = AuthType.OAUTH;
		} else if ("http://jazz.net/ns/dcs#JFSAuthentication".equals(auth)) {
			result = AuthType.JFS;
		} else if ("http://jazz.net/ns/dcs#JDBCAuthentication".equals(auth)) {
			result = AuthType.JDBC;
		}
		return result;
	}

	/**
	 * Null or unknown input yields DATASERVICE; the #RDB URI maps to RGType.DB.
	 */
	public static RGType getRGTypeFromString(String rgType) {
		RGType result = RGType.DATASERVICE;
		if ("http://jazz.net/ns/dcs#DataService".equals(rgType)) {
			result = RGType.DATASERVICE;
		} else if ("http://jazz.net/ns/dcs#RDF".equals(rgType)) {
			result = RGType.RDF;
		} else if ("http://jazz.net/ns/dcs#RDB".equals(rgType)) {
			result = RGType.DB;
		}
		return result;
	}
	
	/**
	 * Null or any unmatched value keeps the DB2 default.
	 */
	public static DBType getDBTypeFromString(String dbType) {
		DBType result = DBType.DB2;
		if ("http://jazz.net/ns/dcs#DB2".equals(dbType)) {
			result = DBType.DB2;
		} else if ("http://jazz.net/ns/dcs#DB2Z".equals(dbType)) {
			result = DBType.DB2Z;
		} else if ("http://jazz.net/ns/dcs#DB2I".equals(dbType)) {
			result = DBType.DB2I;
		} else if ("http://jazz.net/ns/dcs#Oracle".equals(dbType)) {
			result = DBType.ORACLE;
		} else if ("http://jazz.net/ns/dcs#SQLServer".equals(dbType)) {
			result = DBType.SQLSERVER;
		} else if ("http://jazz.net/ns/dcs#Derby".equals(dbType)) {
			result = DBType.DERBY;
		} else if ("http://jazz.net/ns/dcs#DerbyClient".equals(dbType)) {
			result = DBType.DERBYCLIENT;
		}
		return result;
	}

	/**
	 * Matching is exact, so a lower-case form such as #update also keeps the default.
	 */
	public static DeliveryType getTableDeliveryTypeFromString(String deliveryType) {
		//default value is UPDATE_INSERT
		DeliveryType result = DeliveryType.UPDATE_INSERT;
		if ("http://jazz.net/ns/dcs#UPDATE".equals(deliveryType)) {
			result = DeliveryType.UPDATE;
		} else if ("http://jazz.net/ns/dcs#UPDATE_INSERT".equals(deliveryType)) {
			result = DeliveryType.UPDATE_INSERT;
		} else if ("http://jazz.net/ns/dcs#APPEND".equals(deliveryType)) {
			result = DeliveryType.APPEND;
		} else if ("http://jazz.net/ns/dcs#INSERT".equals(deliveryType)) {
			result = DeliveryType.INSERT;
		} else if ("http://jazz.net/ns/dcs#REPLACE".equals(deliveryType)) {
			result = DeliveryType.REPLACE;
		}
		return result;
	}
	
	/**
	 * Uses the filterType namespace; only two URIs are recognised and every other value, null
	 * included, gives LOCAL, so the result is never null.
	 */
	public static FilterType getFilterTypeFromString(String filterType) {
		FilterType result = null;
		if ("http://jazz.net/ns/dcs/filterType#V1DatasourceFilter".equals(filterType)) {
			result = FilterType.DATASERVICE;
		} else if ("http://jazz.net/ns/dcs/filterType#SparqlEndpointFilter".equals(filterType)) {
			result = FilterType.RDF;
		} else {
			result = FilterType.LOCAL;
		}
		return result;
	}
	
	/**
	 * There is no fallback here: null or an unknown action URI returns null, so callers must
	 * handle a missing action.
	 */
	public static ActionType getFilterActionFromString(String actionType) {
		ActionType result = null;
		if ("http://jazz.net/ns/dcs/filterAction#Include".equals(actionType)) {
			result = ActionType.INCLUDE;
		} else if ("http://jazz.net/ns/dcs/filterAction#Exclude".equals(actionType)) {
			result = ActionType.EXCLUDE;
		} else if ("http://jazz.net/ns/dcs/filterAction#NotNull".equals(actionType)) {
			result = ActionType.NOTNULL;
		} else if ("http://jazz.net/ns/dcs/filterAction#NotStart".equals(actionType)) {
			result = ActionType.NOTSTART;
		} else if ("http://jazz.net/ns/dcs/filterAction#NotTimeBefore".equals(actionType)) {
			result = ActionType.NOTTIMEBEFORE;
		} else if ("http://jazz.net/ns/dcs/filterAction#NotContain".equals(actionType)) {
			result = ActionType.NOTCONTAIN;
		} else if ("http://jazz.net/ns/dcs/filterAction#Contain".equals(actionType)) {
			result = ActionType.CONTAIN;
		}
		return result;
	}
	
	/**
	 * Builds one model per resource that carries the base-URL property, holding its statements
	 * plus those of the resource its authentication-configuration property points to, so
	 * connection and credential settings travel together; the source model is left unchanged.
	 */
	public static List<Model> getResourceGroupsFromModel(Model model) {
		List<Model> result = null;
		if (model != null) {
			result = new ArrayList<Model>();
		}
		// Get datasource
		ResIterator rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_BASEURL_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			Model rgmodel = ModelFactory.createDefaultModel();
			// Add datasource properties into the model
			rgmodel.add(rdfResource.listProperties());
			// Add authentication configuration properties into the model
			Statement st = rdfResource.getProperty(DataCollectionService.DCS_AUTHCONF_PROP);
			// Copied statements keep their own subject, so in the new model the credential
			// properties sit on the configuration resource, not on the datasource.
			rgmodel.add(st.getResource().listProperties());
			result.add(rgmodel);
		}
		return result;
	}
	
	/**
	 * Copies only the direct statements of resources typed BaseResourceGroup; statements of
	 * resources they point to are not followed.
	 */
	public static List<Model> getBaseResourceGroupsFromModel(Model model) {
		List<Model> result = null;
		if (model != null) {
			result = new ArrayList<Model>();
		}
		// Get resources that have an rdf:type
		ResIterator rdfIt = model.listResourcesWithProperty(Common.RDF_TYPE_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			String type = getPropertyValue(rdfResource, Common.RDF_TYPE_PROP);
			if ("http://jazz.net/ns/dcs#BaseResourceGroup".equals(type)) {
				Model brgmodel = ModelFactory.createDefaultModel();
				// Add base resource group properties into the model
				brgmodel.add(rdfResource.listProperties());
				result.add(brgmodel);
			}
		}
		return result;
	}

	/**
	 * Same selection as getBaseResourceGroupsFromModel but for MapGroup; an empty list means no
	 * such resource exists.
	 */
	public static List<Model> getMapGroupsFromModel(Model model) {
		List<Model> result = null;
		if (model != null) {
			result = new ArrayList<Model>();
		}
		// Get resources that have an rdf:type
		ResIterator rdfIt = model.listResourcesWithProperty(Common.RDF_TYPE_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			String type = getPropertyValue(rdfResource, Common.RDF_TYPE_PROP);
			if ("http://jazz.net/ns/dcs#MapGroup".equals(type)) {
				Model mgmodel = ModelFactory.createDefaultModel();
				// Add map group properties into the model
				mgmodel.add(rdfResource.listProperties());
				result.add(mgmodel);
			}
		}
		return result;
	}

	/**
	 * Loads jfs.ttl from a sibling folder and splits out its base resource groups, discarding the
	 * result. A working directory of /work/proj/model gives index 10, keeps /work/proj/, and reads
	 * /work/proj/com.ibm.rational.datacollection.mapping/jfs.ttl.
	 */
	public static void main(String[] args) {
		String currentFolder = System.getProperty("user.dir");
		int index = -1;
		if (currentFolder != null) {
			index = currentFolder.lastIndexOf(File.separator);
		}
		// Replace the last path segment of the working directory with the mapping project folder
		currentFolder = currentFolder.substring(0, index + 1) + "com.ibm.rational.datacollection.mapping";
		
		//Then put the testing file contents
		String basePath = currentFolder +File.separator;
        final String ttlFile = basePath +"jfs.ttl";
        Model model = getModel(ttlFile);
        getBaseResourceGroupsFromModel(model);
	}

}
