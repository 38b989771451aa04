// Stand-in for the host platform's API, which can't be had here: only the members this library calls.
package com.ge.dspmicro.httpclient.api;

import java.util.List;

import org.apache.http.HttpException;

/**
 * Gets access tokens from the sign-in service.
 */
public interface ITokenGetter {

    /**
     * @param scopes the scopes the token must grant
     * @return the access token
     * @throws HttpException if the sign-in service can't be reached
     * @throws ClientConfigurationException if the client is not configured
     */
    String getAccessToken(List<String> scopes) throws HttpException, ClientConfigurationException;
}
