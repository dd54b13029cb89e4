package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.service.internal.util.JfsClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class AbstractStorageResource extends AbstractResource  {

	
	/**
	 * getMappingResource.
	 * 
	 * @param jfsClient the jfs client
	 * @param key the key
	 * 
	 * @return the mapping resource
	 * 
	 * @throws HttpException the http exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HttpResponse getMappingResource(JfsClient jfsClient, String key)
			throws HttpException, IOException {
	
		// The storage key is built as "com.ibm.rational.datacollection." + resource name + "/" +
		// key, so each subclass's getResourceName() sets its storage namespace.
		HttpGet get = new HttpGet(jfsClient.getStorageResourceUrl("com.ibm.rational.datacollection."+ getResourceName() +"/" + key));//NON-NLS-1$ 
		// Accepts any media type, so the stored content comes back in whatever form it was saved.
		get.setHeader("Accept","*/*");
		// The response is returned unconsumed; the caller must read or release its entity.
		return jfsClient.send(get);
	}
	
	/**
	 * Gets the resource name.
	 * 
	 * @return the resource name
	 */
	public abstract String getResourceName();

}
