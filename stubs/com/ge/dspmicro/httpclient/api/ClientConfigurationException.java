// Stand-in for the host platform's API, which can't be had here: only the members this library calls.
package com.ge.dspmicro.httpclient.api;

/**
 * Thrown when an HTTP client is not configured correctly.
 */
public class ClientConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;
}
