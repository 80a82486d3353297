/*
 * Builds an HTTP POST whose body is the given parameters, form-URL-encoded as UTF-8 name/value
 * pairs; the requestType and request arguments are not read.
 */
package uk.co.talsatra.segmenttrackingclient.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import uk.co.talsatra.comm.httpclient.HttpRequest;
import uk.co.talsatra.comm.httpclient.HttpRequestCreatorInterface;
import uk.co.talsatra.comm.httpclient.Parameter;

public class HttpPostRequestCreator implements HttpRequestCreatorInterface{

	@Override
	public HttpUriRequest createHttpRequest(String url, HashMap<String, Parameter> parameters, int requestType, HttpRequest request ) throws Exception {
		HttpPost postRequest = new HttpPost(url);
		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
		
		// Each map key becomes a field name and the Parameter's getValue() string its value; field
		// order follows HashMap iteration, not insertion order.
		for(Map.Entry<String, Parameter> entry : parameters.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getValue()));
		}
		
		// Giving UTF-8 explicitly makes non-ASCII values percent-encode as UTF-8 bytes, so "é"
		// becomes %C3%A9.
		UrlEncodedFormEntity body = new UrlEncodedFormEntity(nameValuePairs, Charset.forName("UTF-8"));
		postRequest.setEntity(body);
		
		return postRequest;
	}

}
