/*
 * Reads each listed resource from storage and feeds its RDF text into one MappingUtil, then
 * returns the collected mappings as a single string. doExport is the entry point. updateMappings
 * does the fetching and can be called alone to get the MappingUtil itself.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.util.ErrorUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class Exporter {
    protected static final Log logger = LogFactory.getLog(Exporter.class);
    
    protected JfsClient jfsClient;
    protected MappingUtil mappingUtil = null;
    protected URIConverter uriConverter = null;
    protected List<String> resources = null;
    
    public Exporter(JfsClient jfsClient, List<String> resources)
    {
    	super();
    	
        this.jfsClient = jfsClient;
        // jfsClient must not be null, since it is dereferenced here; the URIConverter taken from
        // it is reused for every resource.
        this.uriConverter = this.jfsClient.getURIConverter();
        this.mappingUtil = new MappingUtil();
        this.resources = resources;
    }
    
    public String doExport() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException
    {
    	return this.updateMappings().getAllMappingResources();
    }
    
    public MappingUtil updateMappings() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException
    {
        // An empty list makes no requests and returns the MappingUtil unchanged. Because the same
        // instance is kept, a second call adds to what the first collected.
        for(String uri : this.resources) {
            String resourceUrl = this.uriConverter.toStorageURI(uri);
            // Existence is checked with a separate request first, so a missing resource is only
            // logged below and never reaches the GET.
            if(this.jfsClient.exists(resourceUrl)) {
                HttpResponse response = this.jfsClient.getOrHeadResource(resourceUrl, "*/*", null, HttpConstants.HttpMethod.GET); // $NON-NLS-1$
                try {
                    int status = response.getStatusLine().getStatusCode();
                    if(status==HttpStatus.SC_OK) {
                    	// The body is decoded as UTF-8 and stored under the original uri, not
                    	// under the storage URL it was fetched from.
                    	String rdfStr = EntityUtils.toString( response.getEntity(), "UTF-8");
                    	this.mappingUtil.addResource(new StringReader(rdfStr), uri);
                    }
                    else {
                        ErrorUtils.handleErrorResponse(response, null);
                    }
                } finally {
                    // The response is finalized in every case, including when reading the body or
                    // handling an error status throws.
                    this.jfsClient.finalizeResponse(response);
                }
            }
            else {
                logger.debug("resource not found: " + resourceUrl); // $NON-NLS-1$
            }
        }
        return this.mappingUtil;
    }
}
