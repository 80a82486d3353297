/*
 * Stand-in for the maker's HttpRequestCreatorInterface, which no registry serves: builds the HTTP
 * request that DefaultHttpClient sends.
 */
package uk.co.talsatra.comm.httpclient;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpRequestCreatorInterface {

	/**
	 * Builds the request for the url with the given parameters.
	 */
	HttpUriRequest createHttpRequest(String url, HashMap<String, Parameter> parameters, int requestType, HttpRequest request) throws Exception;
}
