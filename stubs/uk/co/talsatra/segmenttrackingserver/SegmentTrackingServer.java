/*
 * Stand-in for the segment tracking server, which is not part of this library: it listens on the
 * port of the configured URLs, takes the form POSTs at their two paths, decodes the "list" field,
 * parses its JSON and prints each entry it received, then answers 200.
 */
package uk.co.talsatra.segmenttrackingserver;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uk.co.talsatra.segmenttrackingclient.SegmentTrackingConstants;

public class SegmentTrackingServer {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Starts the server and prints what it receives to standard output until it is stopped.
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(System.out);
		System.out.println("Segment tracking server listening on " + server.getAddress());
	}

	/**
	 * Starts the server on the host and port of the configured URLs.
	 * 
	 * @param out
	 *            where each entry received is printed
	 * @return {@link HttpServer}
	 */
	public static HttpServer start(PrintStream out) throws IOException {
		URI smsUrl = URI.create(SegmentTrackingConstants.get().SEGMENT_TRACKING_APPLICATION_URL_FOR_SMS_MESSAGE);
		URI subscriptionUrl = URI.create(SegmentTrackingConstants.get().SEGMENT_TRACKING_URL_FOR_SUBSCRIPTION_EVENT);
		HttpServer server = HttpServer.create(new InetSocketAddress(smsUrl.getHost(), smsUrl.getPort()), 0);
		server.createContext(smsUrl.getPath(), exchange -> receive(exchange, "sms entry", out));
		server.createContext(subscriptionUrl.getPath(), exchange -> receive(exchange, "subscription event", out));
		server.start();
		return server;
	}

	/**
	 * Prints each entry of the JSON list in the "list" field of a form POST, then answers 200.
	 */
	private static void receive(HttpExchange exchange, String kind, PrintStream out) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] nameAndValue = field.split("=", 2);
			if ((nameAndValue.length == 2) && URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8).equals(SegmentTrackingConstants.HTTP_PARAMETER_LIST)) {
				for (JsonNode entry : mapper.readTree(URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8))) {
					out.println(kind + ": " + entry);
				}
			}
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
