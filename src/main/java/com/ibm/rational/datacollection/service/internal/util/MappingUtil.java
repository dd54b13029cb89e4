package com.ibm.rational.datacollection.service.internal.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.tdb.TDB;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EntityUtils;

/**
 * Utility class for handle mapping file in RDF/TTL format The main inputs and
 * out puts are in String type
 * 
 */
public class MappingUtil {
	public static class PrefixCollection{
		
		/**
		 * Group 1 is the prefix name and group 2 is the namespace IRI. The final "." is unescaped,
		 * so it matches any character after optional whitespace.
		 */
		private Pattern prefixPattern = Pattern.compile("@prefix\\s+([^\\s]+)\\s+([^\\s]+)\\s*.", Pattern.CASE_INSENSITIVE);
		
		public Set<String> prefixes = new HashSet<String>();
		
		public String content = "";
		
		public Set<String> getPrefixes(){
			return prefixes;
		}
		
		public String getContent(){
			return content;
		}
		
		public void addPrefix(String prefix){
			// When the line does not match, unifiedPrefix is null. A null is then stored in the
			// set and appended to content as the text "null".
			String unifiedPrefix = unifyPrefix(prefix.trim());
			// Duplicates are compared after normalisation, so prefixes that differ only in spacing
			// are added once.
			if(prefixes.contains(unifiedPrefix)){
				return;
			}
			
			prefixes.add(unifiedPrefix);
			if(!content.isEmpty()){
				content += "\n" +unifiedPrefix;
			}else
			{
				content = unifiedPrefix;
			}
			
		}
		
		private String unifyPrefix(String prefix){
			String unifiedPrefix = null;
			Matcher matcher = prefixPattern.matcher(prefix.trim());
			if(matcher.find()){
				// Rebuilt with single spaces, so the same declaration read from different files
				// compares equal.
				unifiedPrefix = "@prefix " + matcher.group(1) + " " + matcher.group(2) + ".";
			}
			return unifiedPrefix;
		}
	}

	
	/**
	 * collected prefixes
	 */
	protected PrefixCollection prefixCollection = new PrefixCollection();

	/**
	 * map key is resource Uri. It should be encoded
	 */
	protected Map<String, String> mapping = new HashMap<String, String>();
	
	/**
	 * front-end web service path e.g. http://localhost:9090/jazz/ports/
	 */
	
	protected String frontSidePath = null;
	
	/**
	 * Matches ';', '.', '"' or '[' followed by optional spaces and '#'. This is used to spot a
	 * trailing Turtle comment after a statement terminator.
	 */
	protected Pattern commentPattern = Pattern.compile("[;\\.\\\"\\[]\\s*#", Pattern.CASE_INSENSITIVE);


	public MappingUtil() {
	}

	public MappingUtil(String frontSidePath) {
		this.frontSidePath = frontSidePath;
	}

	/**
	 * @return prefix collection
	 */
	public PrefixCollection getPrefixCollection() {
		return prefixCollection;
	}

	/**
	 * @return mapping
	 */
	public Map<String, String> getMapping() {
		return mapping;
	}

	/**
	 * new MappingUtil dominants prefixes
	 * 
	 * @param mappingUtil
	 */
	public void addMapping(MappingUtil mappingUtil){
		// Prefixes are merged with set semantics. For mapping entries, putAll lets the argument's
		// bodies overwrite existing ones under the same URI.
		PrefixCollection newPrefixCollection = mappingUtil.getPrefixCollection();
		Map<String,String> newMapping = mappingUtil.getMapping();
		for(String prefix :newPrefixCollection.getPrefixes()){
			this.prefixCollection.addPrefix(prefix);
		}
		this.mapping.putAll(newMapping);
	}


	private void validateTTL(File ttl) throws GeneralException{
		FileInputStream fis =null;
		try {
			fis = new FileInputStream(ttl);
			MappingUtil.convertRDFInputStream2JSONEntity(fis);
		} catch(IOException ie){
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_IO_ERROR", ie,
					new Object[]{ttl.getName()});
		}catch(JenaException je){
			throw new ModelException("RESOURCEGROUP_UTIL_TTL_JENA_ERROR", new Object[]{ttl.getName(),je.getMessage()});
		}finally{
			try {
				if(fis!=null){
					fis.close();
				}
			} catch (IOException ie) {
				ie.fillInStackTrace();
			}
		}
	}

	
	/**
	 * read the resources of a TTL file into the mapping
	 * 
	 * @param ttl
	 *            the file need to be converted
	 * @return whether the file was read
	 * @throws GeneralException
	 */
	public boolean addTTL(File ttl) throws GeneralException {
		// The whole file is first parsed as Turtle, so a syntax error throws a ModelException here
		// rather than yielding a partial mapping.
		validateTTL(ttl);
		BufferedReader bufferedReader = null;
		String content = null;
		try {
			if (ttl.exists()) {
				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(ttl), "UTF-8"));

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					content = line.trim();
					if (content.isEmpty()) {
						continue;
					}
					if (content.startsWith("@")) {
						prefixCollection.addPrefix(content);
					} else if (content.startsWith("<")) {
						break;
					}
				}
				// Here content holds the first line starting with "<", or the last non-empty line
				// when none does, or null for a file with no non-empty line. Any text after the
				// subject's closing ">" starts the body of the first resource.
				if (content != null) {
					String body = prepareReferenceUri(content.substring(content.indexOf(">") + 1));
					// The subject URI and the rest of the line of the first resource go through
					// the same namespace rewrite as the body lines, so the key and the references
					// in the bodies agree.
					String name = prepareReferenceUri(content.substring(0,
							content.indexOf(">") + 1));
					// A resource written on one line ends on its subject line.
					if (content.startsWith("<") && content.endsWith(".") && !commentPattern.matcher(content).find()) {
						mapping.put(getResourceUri(name), body);
						body = "";
					}
					while ((line = bufferedReader.readLine()) != null) {
						//references to other assets should be revised
						line = prepareReferenceUri(line);
						content = line.trim();
						if (content.isEmpty()) {
							continue;
						}
						if (content.startsWith("#")) {
							continue;
						} else if (content.startsWith("<") && body.isEmpty()) {
							name = content.substring(0, content.indexOf(">") + 1);
							body = content.substring(content.indexOf(">") + 1);
							if (content.endsWith(".") && !commentPattern.matcher(content).find()) {
								mapping.put(getResourceUri(name), body);
								body = "";
							}
						} else if (content.endsWith(".") && !commentPattern.matcher(content).find()) {
							body = body + "\n" + line;
							// The map key is the subject without angle brackets. A later resource
							// with the same subject replaces the earlier body.
							mapping.put(getResourceUri(name), body);
							body = "";
						} else {
							if (body.isEmpty()) {
								body = line;
							} else {
								body = body + "\n" + line;
							}
						}
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return true;
	}

	/**
	 * add one given resource
	 */
	
	public boolean addResource(Reader in, String uri){
		BufferedReader bufferedReader = null;
		String content = null;
		try {
			bufferedReader = new BufferedReader(in);

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				content = line.trim();
				if (content.isEmpty()) {
					continue;
				}
				if (content.startsWith("@")) {
					prefixCollection.addPrefix(content);
				} else if (content.startsWith("<")) {
					break;
				}
			}
			// If the reader has no non-empty line, content is null here and the call throws, so
			// the method returns false.
			String body = content.substring(content.lastIndexOf(">") + 1);
			
			if (content != null) {
				while ((line = bufferedReader.readLine()) != null) {
					content = line.trim();
					if (content.isEmpty()) {
						continue;
					}
							
					// Every resource found in the reader is stored under the same uri, so each
					// completed block replaces the previous one and only the last survives.
					if (content.endsWith(".") && !commentPattern.matcher(content).find()) {
						body = body + "\n" + line;
						mapping.put(uri, body);
						body = "";
					} else {
						if (body.isEmpty()) {
							body = line;
						} else {
							body = body + "\n" + line;
						}
					}
				}
			} 
		} catch (Exception e) {
			return false;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return true;
	}
	
	/**
	 * all resources presented in string
	 */
	public String getAllMappingResources() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.prefixCollection.getContent());

		// Iteration follows HashMap order, so the order of resources in the output is not stable.
		// Keys are wrapped back in angle brackets.
		for (String mappingResource : mapping.keySet()) {
			sb.append("\n\n<");
			sb.append(mappingResource);
			sb.append(">\n");
			sb.append(mapping.get(mappingResource));
		}
		return sb.toString();
	}
	
	/**
	 * get resource name
	 * @param ref
	 * @return
	 */
	public static String getResourceName(String ref){
		String resourceUri = getResourceUri(ref);
		// Returns the text after the last '/'; "<a/b/c>" gives "c". With no '/', lastIndexOf gives
		// -1 and the whole URI comes back.
		return resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
	}
	
	/**
	 * get storage area
	 * @param ref
	 * @return
	 */
	public static String getResourceStorageArea(String ref){
		String resourceUri = getResourceUri(ref);
		// Returns the text before the last '/'; "<a/b/c>" gives "a/b". A URI with no '/' throws
		// StringIndexOutOfBoundsException.
		return resourceUri.substring(0, resourceUri.lastIndexOf("/"));
	}
	
	/**
	 * get the resource uri
	 * @param ref
	 * @return	uri without angle brackets
	 */
	public static String getResourceUri(String ref){
		return ref.trim().replaceAll("<", "").replaceAll(">", "");
	}
	
	/**
	 * to avoid blank prefix
	 * 
	 * @param rdf
	 * @param resourceUri
	 * @return
	 */
	public static String prepareRDFResource(String rdf, String resourceUri){
		//'<>' should be replaced because each <> denotes a new Object in Jena
		return rdf.replaceFirst("<>","<" + resourceUri + ">");
	}

	/**
	 * convert internal URI to front URI
	 * 
	 * @param content
	 * @return
	 */
	protected String prepareReferenceUri(String content) {
		// The patterns are regex, so the '.' in the host matches any character. frontSidePath is
		// concatenated as is, so a null value produces the text "null" followed by the segment,
		// e.g. "nullresourceGroup/".
		String newContent = content.replaceAll("http://jazz.net/ns/dcs/baseResourceGroup#",
			frontSidePath + "baseResourceGroup" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/resourceGroup#", frontSidePath
				+ "resourceGroup" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/ODSTableMap#", frontSidePath
			+ "ODSTableMap" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/mapGroup#", frontSidePath
				+ "mapGroup" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/tableInfo#", frontSidePath
			+ "tableInfo" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/DBInfo#", frontSidePath
				+ "DBInfo" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/resourceInfo#", frontSidePath
				+ "resourceInfo" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/dimensionTableMap#", frontSidePath
				+ "dimensionTableMap" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/pureSQL#", frontSidePath
				+ "pureSQL" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/factTableMap#", frontSidePath
				+ "factTableMap" + "/");
		newContent = newContent.replaceAll("http://jazz.net/ns/dcs/historyTableMap#", frontSidePath
				+ "historyTableMap" + "/");

		return newContent;
	}

	/**
	 * convert RDF inputstream to JSONEntity
	 * 
	 * @param rdf
	 * @return
	 * @throws IOException
	 */
	public static RdfJsonEntity convertRDFInputStream2JSONEntity(InputStream rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		// The base URI is empty, so relative IRIs such as <> stay unresolved.
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONEntity(result);
	}

	/**
	 * convert RDF Reader to JSONEntity
	 * 
	 * @param rdf
	 * @return
	 * @throws IOException
	 */
	public static RdfJsonEntity convertRDFReader2JSONEntity(Reader rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONEntity(result);
	}

	/**
	 * convert RDF model to JSONEntity
	 * 
	 * @param model
	 * @return converted JSON entity from model
	 * @throws IOException
	 */
	public static RdfJsonEntity convertRDFModel2JSONEntity(Model model) throws IOException {
		return new RdfJsonEntity(model, null, "application/json", null);
	}

	/**
	 * convert RDF inputstream to JSONObject
	 * 
	 * @param rdf
	 * @return
	 * @throws IOException
	 */
	public static JSONObject convertRDFInputStream2JSONObject(InputStream rdf) throws IOException {
		RdfJsonEntity entity = convertRDFInputStream2JSONEntity(rdf);
		String jsonStr = EntityUtils.toString(entity, "UTF-8");
		return JSONObject.parse(new StringReader(jsonStr));
	}

	/**
	 * convert RDF Reader to JSONObject
	 * 
	 * @param rdf
	 * @return
	 * @throws IOException
	 */
	public static JSONObject convertRDFReader2JSONObject(Reader rdf) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		Model result = model.read(rdf, "", "TTL");
		return convertRDFModel2JSONObject(result);
	}

	/**
	 * convert RDF model to JSONObject
	 * 
	 * @param model
	 * @return converted JSONObject from model
	 * @throws IOException
	 */
	public static JSONObject convertRDFModel2JSONObject(Model model) throws IOException {
		RdfJsonEntity entity = convertRDFModel2JSONEntity(model);
		String jsonStr = EntityUtils.toString(entity, "UTF-8");
		JSONObject jsonObj = JSONObject.parse(new StringReader(jsonStr));
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				// Passwords in every top-level node are decrypted in place before the object is
				// returned.
				prepareFields(internalObj, false);
			}
		}
		return jsonObj;
	}

	public static RDFEntity convertJSONObject2RDFEntity(JSONObject jsonObj) throws IOException {

		String id = "";
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			// id ends up as the last key that is neither a blank node nor empty. That subject is
			// then moved to the "" key, so it becomes the relative <> resource in the generated
			// RDF.
			if (!key.startsWith("_:") && !key.isEmpty()) {
				id = key;
			}
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				// Passwords are encrypted in place, which also mutates the caller's jsonObj.
				prepareFields(internalObj, true);
			}
		}
		if (!id.isEmpty()) {
			Object value = jsonObj.get(id);
			jsonObj.remove(id);
			jsonObj.put("", value);
		}

		// JSONEntity to RDF model
		JSONEntity jsonentity = JSONEntity.createJSONEntity(jsonObj);
		Model model = jsonentity.getModel();
		// Prefixes are set and the model synced while holding a write lock; the lock is released
		// only on the normal path.
		model.enterCriticalSection(false);
		model.setNsPrefixes(StorageInitializer.MODEL_PREFIX);
		TDB.sync(model);
		model.leaveCriticalSection();

		// new RDFEntity
		return RDFEntity.createRDFEntity(model, null, "application/x-turtle");
	}

	/**
	 * get jsonobject which includes properties that define this resource
	 * 
	 * @param resource
	 * @return
	 */
	public static JSONObject getResourceMainJSONObject(JSONObject resource) {
		JSONObject mainPart = null;
		for (JSONObject value : resource.values()) {
			// The first node with an rdf:type wins. With several typed nodes, the choice follows
			// the map's iteration order.
			if (value.get("http://www.w3.org/1999/02/22-rdf-syntax-ns#type") != null) {
				mainPart = value;
				break;
			}
		}
		return mainPart;
	}

	/**
	 * get authentication part from the resource
	 * 
	 * @param resource
	 * @return
	 */
	public static JSONObject getResourceAuthJSONObject(JSONObject resource, JSONObject mainPart) {
		JSONObject authPart = null;
		String nodeId = getValue(mainPart, "http://jazz.net/ns/dcs#authenticationConfiguration");

		// if either id is null or the requested node doesn't exits in parsed
		// ttl file
		if (nodeId != null) {
			// Returns null when the referenced node is not in the resource.
			authPart = (JSONObject) resource.get(nodeId);
		}
		return authPart;
	}

	/**
	 * add parameters
	 * 
	 * @param resource
	 * @param mainPart
	 * @param parameters
	 * @throws ModelException
	 */
	public static void addParameters(JSONObject resource, JSONObject mainPart, List<DCSParameter> parameters)
			throws ModelException {
		// add parameters if there are any
		JSONArray nodes = (JSONArray) mainPart.get("http://jazz.net/ns/dcs#parameter");
		if (nodes == null)
			return;

		for (JSONObject ref : nodes) {
			String nodeId = (String) ref.get("value");

			// if either id is null or the requested node doesn't exits in
			// parsed ttl file
			if (nodeId == null)
				continue;

			JSONObject parameterPart = (JSONObject) resource.get(nodeId);
			if (parameterPart == null)
				continue;

			String name = getValue(parameterPart, "http://jazz.net/ns/dcs#name");
			String value = getValue(parameterPart, "http://jazz.net/ns/dcs#value");
			String localTransform = getValue(parameterPart, "http://jazz.net/ns/dcs#localTransform");
			MappingParser.parseParameters(parameters, name, value, localTransform);
		}
	}

	/**
	 * insert repo id to JSONObject obtained from RDF
	 * 
	 * @param resource
	 * @param repoId
	 * @return
	 */
	public static JSONObject insertRepoId(JSONObject resource, String repoId) {
		if (repoId != null) {
			JSONObject mainPart = MappingUtil.getResourceMainJSONObject(resource);

			// add repoId
			mainPart.put("http://jazz.net/ns/dcs#repoID", MappingUtil.createLiteralProperty(repoId));
		}
		return resource;
	}

	/**
	 * create resourcegroup model from RDF Json Object
	 * 
	 * @param resource
	 * @return ResourceGroup
	 * @throws ModelException
	 */
	public static ResourceGroup convertJSONObject2ResourceGroup(JSONObject resource, String name)
			throws ModelException {
		JSONObject mainPart = MappingUtil.getResourceMainJSONObject(resource);
		JSONObject authPart = MappingUtil.getResourceAuthJSONObject(resource, mainPart);

		// get resourceName
		String resourceName = getResourceName(getValue(mainPart, "http://jazz.net/ns/dcs#baseResourceGroup"));

		// get values
		String enabled = getValue(mainPart, "http://jazz.net/ns/dcs#enabled");
		String supportFields = getValue(mainPart, "http://jazz.net/ns/dcs#supportQuery");
		String type = getValue(mainPart, "http://jazz.net/ns/dcs#resourceGroupType");
		String title = getValue(mainPart, "http://purl.org/dc/terms/title");
		String url = getValue(mainPart, "http://jazz.net/ns/dcs#baseURL");
		// authentication, none when the resource has no authentication configuration
		String authType = authPart == null ? null : getValue(authPart, "http://jazz.net/ns/dcs#authenticationType");
		String user = authPart == null ? null : getValue(authPart, "http://jazz.net/ns/dcs#username");
		String password = authPart == null ? null : getValue(authPart, "http://jazz.net/ns/dcs#password");
		String version = getValue(mainPart, "http://jazz.net/ns/dcs#version");
		String dbType = getValue(mainPart, "http://jazz.net/ns/dcs#dbType");
		String loadType = getValue(mainPart, "http://jazz.net/ns/dcs#loadType");
		String modifiedSince = getValue(mainPart, "http://jazz.net/ns/dcs#modifiedSince");

		// create resource model
		ResourceGroup resourceGroup = ModelUtil.createResourceGroup(name, Boolean.parseBoolean(enabled),
				Boolean.parseBoolean(supportFields), RDFUtil.getAuthTypeFromString(authType),
				RDFUtil.getRGTypeFromString(type), RDFUtil.getDBTypeFromString(dbType), title, url, user, password,
				version, loadType, modifiedSince);

		// add parameter
		List<DCSParameter> parameters = resourceGroup.getDCSParameters();
		MappingUtil.addParameters(resource, mainPart, parameters);

		BaseResourceGroup baseResourceGroup = ModelUtil.createBaseResourceGroup(resourceName, null);
		resourceGroup.setBaseResourceGroup(baseResourceGroup);

		return resourceGroup;
	}

	/**
	 * get default char set
	 * 
	 * @return the default char set
	 */
	private static String getDefaultCharSet() {
		OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
		String enc = writer.getEncoding();
		return enc;
	}

	/**
	 * Only the first value of a multi-valued property is read. A null resource, or an entry
	 * without "value", throws.
	 */
	public static String getValue(JSONObject resource, String key) {
		JSONArray array = (JSONArray) resource.get(key);
		if (array == null)
			return null;
		JSONObject valueNode = array.get(0);
		if (valueNode == null)
			return null;
		return valueNode.get("value").toString();
	}

	/**
	 * create literal property
	 * 
	 * @param value
	 * @return
	 */
	public static JSONArray createLiteralProperty(String value) {
		JSONArray property = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("type", "literal");
		obj.put("value", value);
		property.add(obj);

		return property;
	}

	/**
	 * If encryption or decryption fails, the original value is written back unchanged.
	 */
	private static void prepareFields(JSONObject internalObj, boolean encode) {
		Object obj = internalObj.get("http://jazz.net/ns/dcs#password");
		if (obj != null) {
			JSONArray arr = (JSONArray) obj;
			JSONObject o = arr.get(0);
			String password = (String) o.get("value");
			try {
				if (encode) {
					password = CrytographerUtil.encodeAES(password);
				} else {
					password = CrytographerUtil.decodeAES(password);
				}
			} catch (Exception e) {
			}
			o.put("value", password);
		}

	}
}
