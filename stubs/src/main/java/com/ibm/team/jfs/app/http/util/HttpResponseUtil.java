// Stand-in for the host's API: releases an HTTP answer's connection.
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * HTTP answer helpers.
 */
public class HttpResponseUtil {

	/**
	 * Consume what is left of the answer's body, so its connection is released. Null and repeated
	 * calls are fine.
	 * 
	 * @param response the answer, or null
	 */
	public static void finalize(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
