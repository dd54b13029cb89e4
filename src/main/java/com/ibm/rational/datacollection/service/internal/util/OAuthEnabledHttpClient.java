/*
 * Sends HTTP requests through one shared Jazz HTTP client and signs each with an OAuth
 * Authorization header when both a consumer and an access token are held. The user-and-service
 * constructor fetches the consumer key and secret from the implicit key service, caches them per
 * instance, and then asks the same service for an access token for that consumer key. The
 * two-argument and URI-only send overloads both end in the three-argument send. That method
 * replaces any existing Authorization header, executes the request and checks the response for
 * OAuth errors.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.IHttpClient;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.JazzHttpClientParams;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuthEnabledHttpClient implements IHttpClient
{
    /**
     * <code>Object</code> JAZZ_HTTP_CLIENT
     */
    private static final JazzHttpClient JAZZ_HTTP_CLIENT = new JazzHttpClient();
    static
    {
        // Caching defaults to enabled. Boolean.valueOf returns true only for "true" in any letter
        // case, so any other property value turns caching off for every instance.
        String prop = System.getProperty("com.ibm.rational.datacollection.httpCachingEnabled", Boolean.TRUE.toString());
        JazzHttpClientParams.setHttpCachingEnabled(JAZZ_HTTP_CLIENT.getParams(), Boolean.valueOf(prop));
    }
    /**
     * <code>Object</code> fConsumer
     */
    protected OAuthConsumerProperties fConsumer;
    /**
     * <code>Object</code> fAccessToken
     */
    protected OAuthAccessToken fAccessToken;

    protected AbstractService serviceContext;
    protected String userId;
    /**
     * <code>Object</code> consumer
     */
    private OAuthConsumerProperties consumer = null;

    /**
     * OAuthEnabledHttpClient
     */
    public OAuthEnabledHttpClient()
    {
    }

    /**
     * OAuthEnabledHttpClient
     * @param userId
     * @param context
     * @throws GeneralException
     */
    public OAuthEnabledHttpClient(String userId, AbstractService context) throws GeneralException
    {
        // Initialize the consumer and access token
        fConsumer = getConsumer(userId, context);
        // acquireAccessToken calls getConsumer again, which returns the consumer cached by the
        // line above, so the key service is asked for the key only once.
        fAccessToken = acquireAccessToken(userId, context);
        this.serviceContext = context;
        this.userId = userId;
    }

    /**
     * OAuthEnabledHttpClient
     * @param consumer
     * @param token
     */
    public OAuthEnabledHttpClient(OAuthConsumerProperties consumer, OAuthAccessToken token)
    {
        // This path leaves serviceContext, userId and the private consumer cache unset. A later
        // getConsumer call would still go to a service context for a key.
        fConsumer = consumer;
        fAccessToken = token;
    }

    /**
     * send
     * @param target
     * @param request
     * @param addSecretAsParam
     * @return
     * @throws HttpException
     * @throws IOException
     * @throws URISyntaxException
     * @throws JfsHttpException
     */
    public HttpResponse send(HttpHost target,  HttpRequest request, boolean addSecretAsParam)throws HttpException, IOException,URISyntaxException, JfsHttpException {
        // If we have an Authorization header ensure it's removed and add it ourselves
        if (request != null && fAccessToken != null && fConsumer != null) {
            // The old header is removed first so the request carries only the newly computed one.
            // If the request, token or consumer is null, the request is sent unsigned, exactly as
            // given.
            request.removeHeaders("Authorization");
            OAuthHelper.addAuthorizationHeader(request, target, fConsumer, fAccessToken, addSecretAsParam);
        }
        // Every instance shares this static client, so its parameters, including caching, apply to
        // all requests.
        HttpResponse response = getJazzHttpClient().execute(target, request);
        OAuthHelper.checkResponseForOAuthErrors(response);
        return response;
    }

    public HttpResponse send(HttpHost target,  HttpRequest request)throws HttpException, IOException,URISyntaxException, JfsHttpException {
        return send(target,request,false);
    }
    
    /**
     * send
     */
    @Override
    public HttpResponse send(HttpUriRequest request)
        throws HttpException, IOException
    {
        
        HttpHost target = null;
        URI requestURI = request.getURI();
        if (requestURI.isAbsolute()) {
            target = new HttpHost(requestURI.getHost(), requestURI.getPort(), requestURI.getScheme()); 
        }       
        try
        {
            return send(target,request);
        }
        catch (URISyntaxException e)
        {
            // The interface method declares only HttpException and IOException, so the URI error
            // is wrapped to fit that signature.
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * finalizeResponse
     * @param response
     * @throws IOException
     */
    public void finalizeResponse(HttpResponse response) throws IOException
    {
      HttpResponseUtil.finalize(response);
    }

    /**
     * getJazzHttpClient
     * @return
     */
    private static JazzHttpClient getJazzHttpClient()
    {
        return JAZZ_HTTP_CLIENT;
    }

    public OAuthConsumerProperties getConsumer(String userId, AbstractService context) throws GeneralException
    {
        // Once a consumer is cached, later calls return it and ignore their userId and context
        // arguments.
        if (this.consumer == null)
        {
            IOAuthImplicitKeyService oauthImplicitKeyService =
                 (IOAuthImplicitKeyService)context.getService(IOAuthImplicitKeyService.class);
            IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = null;
            // The previous flag value is saved and then restored in the finally block, whether or
            // not the lookup succeeds.
            Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
            try
            {
                keyAndSecret = oauthImplicitKeyService.getKeyAndSecret("com.ibm.rational.datacollection", userId);
                this.consumer = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
            }
            catch (OAuthException e)
            {
                throw new ServiceException(e);
            }
            finally
            {
                SecurityHelper.setCouldBeSCRFAttack(oldValue);
            }
        }
        return this.consumer;
    }

    private OAuthAccessToken acquireAccessToken(String userId, AbstractService context) throws GeneralException
    {
        OAuthConsumerProperties consumer = getConsumer(userId, context);

        IOAuthImplicitKeyService oauthImplicitKeyService =
            (IOAuthImplicitKeyService)context.getService(IOAuthImplicitKeyService.class);

        try
        {
            String token = oauthImplicitKeyService.getAccessToken(consumer.consumerKey, userId);
            // The token string is paired with the consumer's secret.
            return new OAuthAccessToken(token, consumer.consumerSecret);
        }
        catch (OAuthException e)
        {
            throw new ServiceException(e);
        }

    }
}
