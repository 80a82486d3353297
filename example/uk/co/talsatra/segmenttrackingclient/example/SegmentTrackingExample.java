package uk.co.talsatra.segmenttrackingclient.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.domain.Message;
import uk.co.talsatra.segmenttrackingclient.SegmentTrackingConstants;
import uk.co.talsatra.segmenttrackingclient.SegmentTrackingUtils;

/**
 * Reads lines "MSISDN SHORTCODE TEXT" from standard input and queues an sms entry and a
 * subscription event for each, then sends them and shuts the client down.
 */
public class SegmentTrackingExample {

	private static Logger log = LoggerFactory.getLogger(SegmentTrackingExample.class);

	/**
	 * Runs the example on standard input.
	 */
	public static void main(String[] args) throws Exception {
		SegmentTrackingUtils segmentTracking = SegmentTrackingUtils.getInstance();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] fields = line.trim().split("\\s+", 3);
			try {
				Message mo = new Message(fields[0], fields[1], (fields.length > 2) ? fields[2] : null);
				segmentTracking.sendSmsEntryForSegmentTracking(mo, null, SegmentTrackingConstants.USER_TYPE_ACTIVE, null);
				segmentTracking.sendSubscriptionEventForSegmentTracking(mo.getMsisdn(), SegmentTrackingConstants.SUBSCRIPTION_EVENT_REQUEST_TYPE_SUBSCRIPTION,
						DateTime.now().toString(SegmentTrackingConstants.get().SUBSCRIPTION_EVENT_TIMESTAMP_FORMAT), log);
			} catch (Exception e) {
				System.out.println("Line \"" + line + "\" not queued: " + e);
			}
		}
		segmentTracking.sendComulativeRequestsToServer();
		segmentTracking.shutdown();
	}
}
