/*
 * Creates storage resources from mapping content. TTL files are loaded into a MappingUtil through
 * addTTL, then doImport posts one Turtle document per mapping key to that key's storage area. Each
 * document is the shared prefix block followed by the mapping body, and the Last-Modified of each
 * created resource is folded into lastModified. Calls need that order, since doImport only walks
 * what addTTL has added.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class Importer {
    protected static final Log logger = LogFactory.getLog(Importer.class);
    
    protected JfsClient jfsClient;
    protected MappingUtil mappingUtil = null;
    protected URIConverter uriConverter = null;
    /**
     * Stays null until a POST returns 201 Created, so a run that only skips resources or meets
     * conflicts leaves it null.
     */
    protected String lastModified = null;
    
    public String getLastModified(){
		return this.lastModified;
	}
    
    public Importer(JfsClient jfsClient) throws TeamRepositoryException
    {
    	super();
    	
        this.jfsClient = jfsClient; 
        this.uriConverter = this.jfsClient.getURIConverter();
        // The MappingUtil is built with the converter's front-side base URL, unlike the one
        // Exporter builds with no argument.
        this.mappingUtil = new MappingUtil( this.uriConverter.getFrontSideBaseURL() );
    }
    
    public void addTTL(File ttl) throws GeneralException
    {
    	this.mappingUtil.addTTL(ttl);
    }
    
    public MappingUtil doImport() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException
    {
    	// The default run leaves resources that already exist untouched.
    	return this.doImport( Boolean.FALSE );
    }
    
    /**
     * Existing resources are skipped unless overwrite is true; in that case they are deleted and
     * then re-created, and a refused delete throws. A null overwrite throws a NullPointerException on unboxing.
     */
    public MappingUtil doImport(Boolean overwrite) throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException
    {
    	for (String mappingResource : this.mappingUtil.getMapping().keySet()) {
            // The prefix text is read again for each resource and placed first, so every posted
            // document declares its own prefixes.
            String prefixes = this.mappingUtil.getPrefixCollection().getContent();
            // "<>" is the empty relative IRI in Turtle, which names the document itself, so the
            // mapping body that follows describes the resource being created.
            String content = prefixes + "\n\n<>\n" + this.mappingUtil.getMapping().get(mappingResource); // $NON-NLS-1$
        
            String resourceName = MappingUtil.getResourceName(mappingResource);
            // The POST goes to the containing storage area, and the resource's own name travels in
            // the Name header below.
            String storageAreaUrl = this.uriConverter.toStorageURI(MappingUtil.getResourceStorageArea(mappingResource));
            String resourceUrl = this.uriConverter.toStorageURI(mappingResource);            
            
            HttpResponse response = null;
            
            if(this.jfsClient.exists(resourceUrl)) {
                if(overwrite) {
                    try {
                        response = this.jfsClient.deleteResource(resourceUrl);
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            ErrorUtils.handleErrorResponse(response, null);
                        }
                    } finally {
                        this.jfsClient.finalizeResponse(response);
                    }
                }
                else {
                    // A skipped resource adds nothing to lastModified.
                    continue;
                }
            }
            
            HttpPost post = new HttpPost(storageAreaUrl);
            post.addHeader("Name", resourceName); // $NON-NLS-1$
            StringEntity entity = new StringEntity(content, "UTF-8"); // $NON-NLS-1$
            entity.setContentType("application/x-turtle"); // $NON-NLS-1$
            post.setEntity(entity);
            
            
            try {
                response = jfsClient.send(post);
                int status = response.getStatusLine().getStatusCode();
                
                if(status==HttpStatus.SC_CREATED ) {
                	// Merges this response's Last-Modified value with the earlier one through
                	// JfsClient.getLatestLastModified.
                	this.lastModified = JfsClient.getLatestLastModified(this.lastModified, response.getFirstHeader("Last-Modified").getValue());
                    logger.debug("Storage resource created"); // $NON-NLS-1$
                } else if (status==HttpStatus.SC_CONFLICT) {
                    // A 409 Conflict counts as success because the resource already exists, and
                    // lastModified is not updated.
                    logger.debug("Storage resource got created potentially in another thread"); // $NON-NLS-1$
                } else {
                    ErrorUtils.handleErrorResponse(response, null);
                }
            } finally {
                // The POST response is finalized whether its status was handled normally or error
                // handling threw.
                jfsClient.finalizeResponse(response);
            }
        }
    	
    	return this.mappingUtil;
    }
}
