/*
 * Serves the REST endpoint for resource groups: GET lists the stored collection or returns one
 * group as JSON, while DELETE, POST and PUT remove, create or update groups in the JfsClient
 * storage area. Writes also keep the Config mapping and the ResourceGroupUtil registry in step
 * with storage. Each handler splits the relative URI on "/" and picks its branch by segment count:
 * two segments address the collection, and three address one group whose id is the third segment.
 * GET sends passwords out encrypted, and the POST test and PUT paths decode them back only when
 * isPasswordChanged finds the client echoed the stored value. DELETE, PUT and non-test POST are
 * refused with 403 while Config reports a running job.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.constants.XmlConstants;
import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.ResourceGroupBuilder;
import com.ibm.rational.datacollection.etl.utils.ResourceGroupUtil;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.MappingUtil;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * The writeJsonResponse and getMappingResource helpers used below are not defined here and are
 * inherited.
 */
public class ResourceGroupResource extends AbstractStorageResource {
  /**
   * Passed to HttpServletErrHandler so that refused and failed requests are logged under this
   * class.
   */
  private static Logger logger = Logger.getLogger(ResourceGroupResource.class.getName());

  @Override
  public String getResourceName() {
    return "resourceGroup";
  }//end getResourceName()

  @Override
  public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    try {
      // For example, a value such as "/resourceGroup" splits into ["", "resourceGroup"] (length 2,
      // the collection), and "/resourceGroup/abc" splits into three parts with id "abc". A
      // trailing slash adds no segment because split drops trailing empty strings.
      String[] segments = relativeUri.split("/");
      JfsClient jfsClient = new JfsClient(request, response, context);

      //Get Root URI, if no segments
      if (segments.length == 2) {
        // The collection comes from a storage query; each builder's JSON is then enriched with
        // runtime state.
        List<ResourceGroupBuilder> collections = QueryHelper.queryResourceGroupCollection(jfsClient);
        JSONArray jsonArray = new JSONArray();
        for (ResourceGroupBuilder resourceGroupBuilder : collections) {
          JSONObject jo = resourceGroupBuilder.getJSONObject();
          // The runtime group is looked up by name; if MapGroupStorage has none, the entry is sent
          // without dcs:enabled.
          ResourceGroup rg = MapGroupStorage.getResourceGroup(resourceGroupBuilder.getName());
          if (rg != null) {
            // The flag is stored as the string "true" or "false", not as a JSON boolean.
            jo.put("dcs:enabled", Boolean.valueOf((rg.isAvailable())).toString()); //$NON-NLS-1$
          }
          jsonArray.add(jo);
        }
        writeJsonResponse(response, jsonArray);
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }

      //Get resource with RSRC URI
      if (segments.length == 3) {
        HttpResponse jfsResponse = null;
        try {
          // Fetches the stored RDF for the id taken from the third segment.
          jfsResponse = getMappingResource(jfsClient, segments[2]);
          int status = jfsResponse.getStatusLine().getStatusCode();
          //If found
          if (status == HttpServletResponse.SC_OK) {
            response.setStatus(status);
            // getFirstHeader returns null when storage omits the header, so a missing ETag or
            // Last-Modified ends in an exception that the outer catch wraps.
            String eTag = jfsResponse.getFirstHeader("ETag").getValue();
            String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
            response.setHeader("ETag", eTag);
            response.setHeader("Last-Modified", lastModified);

            //Get front side URI
            String resourceUri = jfsClient.getURIConverter()
                .toFrontSideURI(jfsResponse.getFirstHeader("Content-Location").getValue());
            // The body is decoded as UTF-8 and then rewritten so its subject is the front-side URI
            // rather than the storage URI.
            String rdfStr = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");
            //Prepare RDF for parsing
            rdfStr = MappingUtil.prepareRDFResource(rdfStr, resourceUri);
            JSONObject json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
            //encrypt password before sending
            String password = ResourceGroupResource.getPassword(json);
            // Null, empty and blank passwords are sent unchanged, so only real values are
            // encrypted.
            if (password != null && !password.trim().equals("")) {
              //encrypt password before sending
              password = CrytographerUtil.encodeAES(password);
              ResourceGroupResource.setPassword(json, password);
            }
            writeJsonResponse(response, json);
          } else {
            //Otherwise just re-send
            JfsClient.updateServletResponse(jfsResponse, response);
          }
        } finally {
          // Runs even if getMappingResource threw, in which case jfsResponse is still null.
          jfsClient.finalizeResponse(jfsResponse);
        }
      } else {
        //No other URIs will be supported
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
    } catch (Exception e) {
      // Every failure, including TeamRepositoryException, leaves this method wrapped in
      // ServiceException.
      throw new ServiceException(e);
    }
  }//end get()

  /**
   * Scans the top-level keys (the subjects of the converted RDF) for an object whose dcs password
   * entry is a JSONArray, and returns the "value" of its first element. Returns null when no
   * subject has one. Key iteration order decides which subject wins if several do.
   */
  private static String getPassword(JSONObject jsonObj) {
   String key, password = null;
   Iterator keyIterator = jsonObj.keySet().iterator();
   while(keyIterator.hasNext()) {
     key = (String)keyIterator.next();
     Object value = jsonObj.get(key);
       if (value instanceof JSONObject) {
         JSONObject internalObj = (JSONObject) value;
         Object passwordValues = internalObj.get("http://jazz.net/ns/dcs#password");
         if(passwordValues instanceof JSONArray) {
           // Assumes the first element is a JSONObject with a String value; any other shape throws
           // ClassCastException.
           password = (String)((JSONObject)((JSONArray)passwordValues).get(0)).get("value");
           return password;
         }
       }
   }
   return password;
  }

  /**
   * Unlike getPassword, this method does not stop at the first match; it overwrites the first
   * element's "value" in every subject holding a password array.
   */
  private static void setPassword(JSONObject jsonObj, String newPassword) throws IOException {
    String key;
    Iterator keyIterator = jsonObj.keySet().iterator();
    while(keyIterator.hasNext()) {
      key = (String)keyIterator.next();
      Object value = jsonObj.get(key);
        if (value instanceof JSONObject) {
          JSONObject internalObj = (JSONObject) value;
          Object passwordValues = internalObj.get("http://jazz.net/ns/dcs#password");
          if(passwordValues instanceof JSONArray) {
            ((JSONObject)((JSONArray)passwordValues).get(0)).put("value", newPassword);
          }
        }
    }
  }

  /**
   * This methods compares if the password has been changed, encrypting the password that is already in the DB
   * The password that it's coming from the client is already encrypted.
   */
  private static boolean isPasswordChanged (ResourceGroup newResourceGroup, String resourceId) throws Exception {
    boolean changed = false;
    // The stored group is found by id under the base group named by the incoming group, so
    // newResourceGroup must already have a base group.
    ResourceGroup existingResourceGroup = MapGroupStorage.getResourceGroupFromBRG(resourceId, newResourceGroup.getBaseResourceGroup().getName());
    if (existingResourceGroup != null) {

      // The comparison is made between ciphertexts, because get sent the client the encodeAES
      // output and an untouched field echoes that same string back.
      String existingEncryptedPassword = CrytographerUtil.encodeAES(existingResourceGroup.getPassword());   //encoding the password that is already in the DB
      if (existingEncryptedPassword != null) {
        // Example: stored "pw" encodes to X. If the client returns X, the result is false and the
        // caller decodes X back to "pw". If the client typed "new", the values differ, the result
        // is true and "new" is used as plain text.
        if(!existingEncryptedPassword.equals(newResourceGroup.getPassword())) {
          changed = true;
        }
      } else if (newResourceGroup.getPassword() != null) {
        //if there is a new password (not encrypted) and the existing one in the db is null
        changed = true;
      }
    }
    else if (newResourceGroup.getPassword() != null){
      changed = true;
    }
    return changed;
  }

  @Override
  public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, AbstractDataCollectionService context)
      throws TeamRepositoryException, GeneralException {
    try {
      // Deletion is refused with 403 while a job runs, so a group is not removed during
      // collection.
      Config config = Config.getInstance();
      if (config.isJobRunning()) {
        ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
        HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
        return;
      }

      String[] segments = relativeUri.split("/");
      JfsClient jfsClient = new JfsClient(request, response, context);

      //No Root deletion will be supported
      //Handle only RSRC/resourceId
      if (segments.length == 3) {
        HttpResponse jfsResponse = null;
        try {
          // Get frontSideRoot and append incoming request Uri
          URIConverter uriConverter = jfsClient.getURIConverter();
          // Rebuilds the front-side URL of the request, which is the key Config uses, then maps it
          // to the storage URI for the delete.
          String resourceFrontSideUrl = new StringBuilder(String.valueOf(uriConverter.getFrontSideRoot())).append(request.getRequestURI()).toString();

          // Convert URL back to Storage URL
          jfsResponse = jfsClient.deleteResource(uriConverter.toStorageURI(resourceFrontSideUrl));
          //Re-send
          JfsClient.updateServletResponse(jfsResponse, response);

          // Remove from configuration file, once storage has deleted it
          if (jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
            // Config and ResourceGroupUtil drop the group only after storage answers 200, so a
            // failed storage delete leaves both intact.
            config.removeResourceGroup(resourceFrontSideUrl);
            ResourceGroupUtil.deleteResourceGroup(segments[2]);
          }
        } finally {
          jfsClient.finalizeResponse(jfsResponse);
        }
      } else {
        //No other URIs will be supported
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
    } catch (Exception e) {
      // ServiceException and TeamRepositoryException are rethrown as they are; anything else is
      // wrapped in ServiceException.
      if (e instanceof ServiceException)
        throw (ServiceException) e;
      else if (e instanceof TeamRepositoryException)
        throw (TeamRepositoryException) e;
      else
        throw new ServiceException(e);
    }
  }//end delete()

  @Override
  public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, AbstractDataCollectionService context)
      throws TeamRepositoryException {
    ResourceGroup resourceGroup = null;
    try {
      Config config = Config.getInstance();
      // Boolean.parseBoolean is true only for "true" in any case; a missing header or any other
      // value means a normal create.
      boolean isTest = Boolean.parseBoolean(request.getHeader("TestRSRC"));
      // Connection tests write nothing, so they are allowed while a job runs.
      if (config.isJobRunning() && !isTest) {
        ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
        HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
        return;
      }

      String[] segments = relativeUri.split("/");
      JfsClient jfsClient = new JfsClient(request, response, context);

      //Creation is only supported on the collection URI
      if (segments.length != 2) {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
      }
      // The new id comes from the Name header, not from the URI; StringBuilder appends a missing
      // header as the text "null".
      String resourceId = request.getHeader("Name");

      //Prepare Resource Storage service URI
      String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
      // The storage area URL is the storage service URL plus the fixed area name, and the resource
      // URL adds "/" and the id.
      String storageAreaUrl = new StringBuilder(String.valueOf(storageServiceUrl)).append("/")
          .append("com.ibm.rational.datacollection.resourceGroup").toString();
      String resourceUrl = new StringBuilder(storageAreaUrl).append("/")
          .append(resourceId).toString();

      //Test connection
      if (isTest) {
        JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
        resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);

        //decrypt password
        if (isPasswordChanged(resourceGroup, resourceId) == false) {
            resourceGroup.setPassword(CrytographerUtil.decodeAES(resourceGroup.getPassword()));
        }
        AuthType authType = resourceGroup.getAuthType();
        // A null result means the connection succeeded; any other value is the error message to
        // show.
        String result = ResourceGroupUtil.testConnection(resourceGroup.getURL(),
                                resourceGroup.getUser(),
                                resourceGroup.getPassword(),
                                resourceGroup.getDBType(),
                                authType,
                                resourceGroup.getBaseResourceGroup().getName());
        // On success nothing is written and the servlet's default status stands; on failure an
        // error object with code ERROR is written, also without changing the status.
        if (result != null) {
          JSONObject errorObj = new JSONObject();
          errorObj.put("code", "ERROR"); //$NON-NLS-1$
          errorObj.put("message", result); //$NON-NLS-1$
          writeJsonResponse(response, errorObj);
        }
        return;
      }

      //Check conflicts
      if (jfsClient.exists(resourceUrl)) {
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        return;
      }

      //Perform POST
      HttpPost post = new HttpPost(storageAreaUrl);
      //Add required JFS headers
      post.addHeader("Name", resourceId);

      //Obtain JSON object and convert it into RDF entity
      JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
      resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);
      // The group is registered before storage is called; the 409 and other-failure branches below
      // remove it again from its base group.
      ResourceGroupUtil.addResourceGroup(resourceGroup);
      // The repo item id of the registered group is inserted into the JSON so it is stored with
      // the RDF.
      MappingUtil.insertRepoId(json, resourceGroup.getRepoItemID());
      RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
      post.setEntity(resourceEntity);
      //Get RDF content to be added to mapping file
      String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
      //Send POST
      HttpResponse jfsResponse = jfsClient.send(post);
      try {
        //Evaluate response
        int status = jfsResponse.getStatusLine().getStatusCode();
        // Only 201 counts as created; ETag and Last-Modified are copied and the resource is added
        // to the mapping under its front-side URI.
        if (status == HttpServletResponse.SC_CREATED) {
          String eTag = jfsResponse.getFirstHeader("ETag").getValue();
          String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
          response.setHeader("ETag", eTag);
          response.setHeader("Last-Modified", lastModified);
          URIConverter uriConverter = jfsClient.getURIConverter();
          config.getMapping().addResource(new StringReader(rdfStr), uriConverter.toFrontSideURI(resourceUrl));
          logger.debug("Storage resource created");
        } else if (status == HttpServletResponse.SC_CONFLICT) {
          //Storage did not create it, so the group registered above is taken back
          resourceGroup.getBaseResourceGroup().getResourceGroups().remove(resourceGroup);
          ServiceException se = new ServiceException("ResourceGroupResource_ERROR_CREATING_CONFLICT");
          HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_CONFLICT, logger, true);
          return;
        } else {
          // Any status other than 201 or 409 also takes the group back before handing the storage
          // error to ErrorUtils.
          resourceGroup.getBaseResourceGroup().getResourceGroups().remove(resourceGroup);
          ErrorUtils.handleErrorResponse(jfsResponse, null);
        }
        // The client receives the storage status, for example 201 on success.
        response.setStatus(status);
      } finally {
        jfsClient.finalizeResponse(jfsResponse);
      }
    } catch (Exception e) {
        // CommonException is tagged with the group title so the error names the group;
        // resourceGroup stays null if the failure came before conversion.
        if (resourceGroup != null && e instanceof CommonException) {
          ((CommonException)e).addErrorSource(resourceGroup.getTitle());
        }
      HttpServletErrHandler.handleException(request, response, e, logger, true);
    }
  }//end post()


  @Override
  public void put(String relativeUri, HttpServletRequest request, HttpServletResponse response, AbstractDataCollectionService context)
      throws TeamRepositoryException {
    ResourceGroup resourceGroup = null;
    try {
      Config config = Config.getInstance();
      // Updates, both single and bulk, are refused with 403 while a job runs.
      if (config.isJobRunning()) {
        ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
        HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
        return;
      }

      String[] segments = relativeUri.split("/");
      JfsClient jfsClient = new JfsClient(request, response, context);

      //Handle RSRC/resourceId
      if (segments.length == 3) {
        String resourceId = segments[2];

        //Prepare Resource Storage service URI
        String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
        String storageAreaUrl = new StringBuilder(String.valueOf(storageServiceUrl)).append("/")
            .append("com.ibm.rational.datacollection.resourceGroup").toString();
        String resourceUrl = new StringBuilder(storageAreaUrl).append("/")
            .append(resourceId).toString();

        //Check existence
        if (jfsClient.exists(resourceUrl)) {
          //Check whether resource can be updated, obtain etag
          String eTag = request.getHeader("If-Match");

          //Obtain JSON object and convert it into RDF entity
          JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
          resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);

          //decrypt password
          //if the password it's not changed do not decrypt it
          if (isPasswordChanged(resourceGroup, resourceId) == false) {
            resourceGroup.setPassword(CrytographerUtil.decodeAES(resourceGroup.getPassword()));
            setPassword(json, resourceGroup.getPassword());
          }

          // The runtime registry is updated before the storage PUT is sent.
          ResourceGroupUtil.updateResourceGroup(resourceGroup);
          MappingUtil.insertRepoId(json, resourceGroup.getRepoItemID());
          RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
          //Get RDF content to be added to mapping file

          String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");

          //Send PUT
          HttpResponse jfsResponse = jfsClient.updateResource(resourceUrl, "application/x-turtle", null, resourceEntity, null, eTag);
          try {
            //Evaluate response
            int status = jfsResponse.getStatusLine().getStatusCode();
            // On 200 the new ETag and Last-Modified are returned and the mapping entry is replaced
            // with the new RDF.
            if (status == HttpServletResponse.SC_OK) {
              eTag = jfsResponse.getFirstHeader("ETag").getValue();
              String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
              response.setHeader("ETag", eTag);
              response.setHeader("Last-Modified", lastModified);
              URIConverter uriConverter = jfsClient.getURIConverter();
              config.getMapping().addResource(new StringReader(rdfStr), uriConverter.toFrontSideURI(resourceUrl));
              logger.debug("Storage resource updated");
            } else if (status == HttpServletResponse.SC_PRECONDITION_FAILED) {
              ServiceException se = new ServiceException("ResourceGroupResource_ERROR_UPDATING_CONFLICT");
              HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_PRECONDITION_FAILED, logger, true);
              return;
            } else {
              ErrorUtils.handleErrorResponse(jfsResponse, null);
            }
            response.setStatus(status);
          } finally {
            jfsClient.finalizeResponse(jfsResponse);
          }
        } else {
          // A single-group PUT on an id that storage does not hold gets 404.
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
      } else if (segments.length == 2) {

        // The collection PUT takes an array of patches, each holding uri, etag and optional
        // dcs:enabled, dcs:loadType and dcs:modifiedSince strings.
        JSONArray jsonArray = JSONArray.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
        String lastModified = null;
        // Starts at 200 so that items skipped for lack of properties, or because they are not
        // found, still report success.
        int status = HttpServletResponse.SC_OK;
        URIConverter uriConverter = jfsClient.getURIConverter();

        //for each resource, update dcs:enabled, dcs:loadType and dcs:modifiedSince properties
        for (int i=0; i < jsonArray.size(); i++) {

          JSONObject item = (JSONObject)jsonArray.get(i);
          String resourceUri = (String)item.get("uri");
          // The id is the text after the last "/", for example ".../resourceGroup/abc" gives
          // "abc".
          String resourceId = resourceUri.substring(resourceUri.lastIndexOf("/")+1);
          String enabled = (String)item.get("dcs:enabled");
          String etag = (String)item.get("etag");
          String loadType = (String)item.get("dcs:loadType");
          String modifiedSince = (String)item.get("dcs:modifiedSince");

          // update only when at least one property is given
          if (enabled != null || loadType != null || modifiedSince != null) {

            //Prepare Resource Storage service URI
            String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
            String storageAreaUrl = new StringBuilder(String.valueOf(storageServiceUrl)).append("/")
                .append("com.ibm.rational.datacollection.resourceGroup").toString();
            String resourceUrl = new StringBuilder(storageAreaUrl).append("/")
                .append(resourceId).toString();

            //Check existence
            if (jfsClient.exists(resourceUrl)) {
              HttpResponse jfsResponse = null;
              JSONObject json = null;
              try {
                // The current stored RDF is re-read and edited in place, so properties the patch
                // does not mention are preserved.
                jfsResponse = getMappingResource(jfsClient, resourceId);
                String rdfStr = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");
                json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
                JSONObject mainObj = MappingUtil.getResourceMainJSONObject(json);

                // This update assumes the enabled predicate already exists with at least one
                // element; unlike loadType, it is not created when missing.
                if (enabled != null) {
                  //update
                  ((JSONObject)((JSONArray)mainObj.get("http://jazz.net/ns/dcs#enabled")).get(0)).put("value", enabled);
                }

                if (loadType != null) {
                  JSONArray loadTypeArray = (JSONArray)mainObj.get("http://jazz.net/ns/dcs#loadType");

                  //null is not expected, but in case it is create empty array
                  if (loadTypeArray == null) {
                    loadTypeArray = new JSONArray();
                    loadTypeArray.add(new JSONObject());
                    mainObj.put("http://jazz.net/ns/dcs#loadType", loadTypeArray);
                  }
                  //update
                  ((JSONObject)loadTypeArray.get(0)).put("type", "literal");
                  ((JSONObject)loadTypeArray.get(0)).put("value", loadType);
                }

                // A missing dcs:modifiedSince is created the same way as loadType.
                if (modifiedSince != null) {
                  JSONArray modifiedSinceArray = (JSONArray)mainObj.get(XmlConstants.DCS_MODIFIEDSINCE);

                  //if null then create
                  if (modifiedSinceArray == null) {
                    modifiedSinceArray = new JSONArray();
                    modifiedSinceArray.add(new JSONObject());
                    mainObj.put(XmlConstants.DCS_MODIFIEDSINCE, modifiedSinceArray);
                  }
                  //update
                  ((JSONObject)modifiedSinceArray.get(0)).put("type", "literal");
                  ((JSONObject)modifiedSinceArray.get(0)).put("value", modifiedSince);
                } else {
                  //remove the property if present
                  JSONArray modifiedSinceArray = (JSONArray)mainObj.get(XmlConstants.DCS_MODIFIEDSINCE);

                  // Leaving dcs:modifiedSince out of a patch removes it from storage, unlike
                  // enabled and loadType, which keep their values when omitted.
                  if (modifiedSinceArray != null) {
                    mainObj.remove(XmlConstants.DCS_MODIFIEDSINCE);
                  }
                }

              }
              finally {
                // The read response is released before the PUT reuses the jfsResponse variable.
                jfsClient.finalizeResponse(jfsResponse);
              }

              //update resource
              resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);
              ResourceGroupUtil.updateResourceGroup(resourceGroup);
              RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
              //Get RDF content to be added to mapping file

              String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");

              //Send PUT
              jfsResponse = jfsClient.updateResource(resourceUrl, "application/x-turtle", null, resourceEntity, null, etag);
              try {
                //Evaluate response
                status = jfsResponse.getStatusLine().getStatusCode();
                if (status == HttpServletResponse.SC_OK) {
                  // getLatestLastModified keeps a Last-Modified across items; it starts from null
                  // for the first update.
                  lastModified = JfsClient.getLatestLastModified(lastModified, jfsResponse.getFirstHeader("Last-Modified").getValue());
                  logger.debug("Storage resource updated");
                  config.getMapping().addResource(new StringReader(rdfStr), uriConverter.toFrontSideURI(resourceUrl));
                } else if (status == HttpServletResponse.SC_PRECONDITION_FAILED) {
                  ServiceException se = new ServiceException("ResourceGroupResource_ERROR_UPDATING_CONFLICT");
                  HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_PRECONDITION_FAILED, logger, true);
                  // The first 412 ends the whole request; items updated earlier in the loop stay
                  // updated.
                  return;
                } else {
                  // Any other storage failure is handed to ErrorUtils and also stops the loop.
                  ErrorUtils.handleErrorResponse(jfsResponse, null);
                  return;
                }
              } finally {
                jfsClient.finalizeResponse(jfsResponse);
              }
            }
          }
          // Status and header are set again after every item, so the client sees the values left
          // after the last item.
          response.setStatus(status);
          if (status == HttpServletResponse.SC_OK) {
            response.setHeader("Last-Modified", lastModified);
          }
        }
      }
    } catch (Exception e) {
        if (resourceGroup != null && e instanceof CommonException) {
          ((CommonException)e).addErrorSource(resourceGroup.getTitle());
        }
      HttpServletErrHandler.handleException(request, response, e, logger, true);
    }
  }//end put()
}//end com.ibm.rational.datacollection.service.internal.rest.ResourceGroupResource
