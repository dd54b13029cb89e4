/*
 * Checks how HttpServletErrHandler turns exceptions and plain error codes into a response status
 * and body. Each test hands the handler two dynamic proxies: a request that answers every call
 * with null, and a response that records the status given to setStatus and the bytes written to
 * its output stream. body() decodes those bytes as UTF-8 for the assertions. Under JUnit Jupiter's
 * default per-method lifecycle these fields are new for each test, so status and body start empty
 * every time.
 */
package com.ibm.rational.datacollection.common.error.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import com.ibm.rational.datacollection.service.exception.ServiceException;

class HttpServletErrHandlerTest {

	private static final Logger LOGGER = Logger.getLogger(HttpServletErrHandlerTest.class);

	/**
	 * Every method of this request returns null; a proxied method with a primitive return type
	 * would make the proxy throw a NullPointerException instead.
	 */
	private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> null);

	/** Response fake recording the status and the body. */
	private int status;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * Only setStatus and getOutputStream are acted on; every other call returns null, so headers
	 * and content type set by the handler are not checked here.
	 */
	private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
				// setStatus takes an int, which the proxy passes boxed as an Integer in a[0].
				if (m.getName().equals("setStatus"))
					status = (Integer) a[0];
				else if (m.getName().equals("getOutputStream"))
					return new ServletOutputStream() {
						@Override
						public void write(int b) {
							body.write(b);
						}

						@Override
						public boolean isReady() {
							return true;
						}

						@Override
						public void setWriteListener(WriteListener listener) {
						}
					};
				return null;
			});

	private String body() {
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void serviceExceptionAnswersWithItsStatusAndTextWithSources() {
		ServiceException se = new ServiceException("ScheduledTask_ERROR_TaskForNameNotFound");
		se.setHttpStatus(404);
		se.addErrorSource("daily");
		HttpServletErrHandler.handleException(request, response, se, LOGGER, true);
		assertEquals(404, status);
		// The message key resolves to its text, and each added error source follows in square
		// brackets.
		assertEquals("No scheduled task has this name. [daily]", body());
	}

	@Test
	void givenStatusWinsOverTheExceptionStatus() {
		// The second argument fills the placeholder of the message text, as the URL inside the
		// expected sentence shows; no status is set on the exception, so 409 can only come from
		// the explicit argument.
		ServiceException se = new ServiceException("JFSCLIENT_ERROR_CANT_LOCATE_STORAGE", "http://x/rootservices");
		HttpServletErrHandler.handleException(request, response, se, 409, LOGGER, true);
		assertEquals(409, status);
		assertEquals("The storage service could not be found in the root services document http://x/rootservices.",
				body());
	}

	@Test
	void plainExceptionIsAServerError() {
		// An exception that is not a ServiceException answers 500 with its own message as the
		// body.
		HttpServletErrHandler.handleException(request, response, new IllegalStateException("broken"), LOGGER, true);
		assertEquals(500, status);
		assertEquals("broken", body());
	}

	@Test
	void generalNotFoundHasTheStatusAndNoBody() {
		// An empty message leaves the body empty, so only the status reaches the client.
		HttpServletErrHandler.handleGeneralError(request, response, 404, "", LOGGER, true);
		assertEquals(404, status);
		assertEquals("", body());
	}
}
