/*
 * Stand-in for the maker's DefaultHttpClient, which no registry serves: sends requests on a
 * background thread with Apache HttpClient and logs the answer.
 */
package uk.co.talsatra.comm.httpclient;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpClient {

	private static Logger log = LoggerFactory.getLogger(DefaultHttpClient.class);

	private static DefaultHttpClient instance;

	private final CloseableHttpClient client = HttpClients.createDefault();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns the client, creating a new one when none is open.
	 * 
	 * @return {@link DefaultHttpClient}
	 */
	public static synchronized DefaultHttpClient getInstance() {
		if (instance == null) {
			instance = new DefaultHttpClient();
		}
		return instance;
	}

	/**
	 * Queues the request that the creator builds, and sends it on a background thread. The flag
	 * belongs to the maker's library; nothing in this stand-in uses it.
	 */
	public void sendRequestInBackground(String url, HashMap<String, Parameter> parameters, int requestType, boolean flag, HttpRequest request, HttpRequestCreatorInterface creator) {
		executor.execute(() -> {
			try (CloseableHttpResponse response = client.execute(creator.createHttpRequest(url, parameters, requestType, request))) {
				log.info("{} answered {}", url, response.getStatusLine());
				EntityUtils.consume(response.getEntity());
			} catch (Exception e) {
				log.error("Request to {} failed: {}", url, e.toString());
			}
		});
	}

	/**
	 * Lets the queued requests finish for up to 30 seconds, then closes the client.
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception {
		synchronized (DefaultHttpClient.class) {
			if (instance == this) {
				instance = null;
			}
		}
		executor.shutdown();
		if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
			log.warn("Queued requests still unsent at shutdown");
		}
		client.close();
	}
}
