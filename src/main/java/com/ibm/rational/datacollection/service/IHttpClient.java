package com.ibm.rational.datacollection.service;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * <li> HTTP client wrapper.
 * 
 */
public interface IHttpClient {

	/**
	 * <li> Send HTTP request.
	 * 
	 * @param  request
	 *             HTTP request to be sent.
	 * 
	 * @return 
	 *         HTTP response.
	 *         
	 * @throws  HttpException
	 *             HTTP exception thrown by HTTP client.
	 * 
	 * @throws  IOException
	 *             Exception occurred during HTTP transportation.
	 */
	HttpResponse send(HttpUriRequest request) throws HttpException, IOException;
}
