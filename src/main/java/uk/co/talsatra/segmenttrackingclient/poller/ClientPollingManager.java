package uk.co.talsatra.segmenttrackingclient.poller;

public class ClientPollingManager {

	private static SendRequestToServerPoller sendRequestToServerPoller = null;

	/**
	 * Creates and starts the poller that sends the queued requests to the server
	 */
	public static synchronized void startPollingManager() {
		sendRequestToServerPoller = new SendRequestToServerPoller();
		sendRequestToServerPoller.start();
	}

	/**
	 * Stops the poller started by startPollingManager()
	 */
	public static synchronized void shutdown() {
		if (sendRequestToServerPoller != null) {
			sendRequestToServerPoller.shutdown();
			sendRequestToServerPoller = null;
		}
	}
}
