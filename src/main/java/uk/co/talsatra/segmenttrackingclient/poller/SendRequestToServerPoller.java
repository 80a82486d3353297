/*
 * Runs as a repeating poller thread that, on each tick, tells the shared SegmentTrackingUtils
 * instance to send its accumulated requests to the server.
 */
package uk.co.talsatra.segmenttrackingclient.poller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.segmenttrackingclient.SegmentTrackingConstants;
import uk.co.talsatra.segmenttrackingclient.SegmentTrackingUtils;
import uk.co.talsatra.util.poller.CustomPollerThread;

public class SendRequestToServerPoller extends CustomPollerThread {
	private static Logger log = LoggerFactory.getLogger(SendRequestToServerPoller.class);
	public static final String name = SendRequestToServerPoller.class.getSimpleName();
	
	public SendRequestToServerPoller() {
		// The configured seconds are multiplied by 1000, so the superclass gets milliseconds; a
		// setting of 30 becomes 30000.
		super(name, SegmentTrackingConstants.get().SEND_REQUESTS_TO_SERVER_POLLER_INTERVAL_IN_SECONDS*1000);
	}

	@Override
	public void poll() {
		try {
			log.debug("Running Poller for sending requests");
			SegmentTrackingUtils.getInstance().sendComulativeRequestsToServer();
		} catch (Throwable e) {
			log.error(e.toString(),e);
		}
	}

	@Override
	protected void shutdownCustom() {
		log.info("Polling finished .");
	}
}
