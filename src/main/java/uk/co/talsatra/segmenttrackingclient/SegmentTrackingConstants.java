/*
 * Supplies segment tracking settings: fixed codes and storage keys as static constants, plus
 * configured values read by key from the bundle named in the constructor. Instance fields are
 * filled once, when an instance is built. Callers should therefore reach them through get() each
 * time rather than keep an instance, since get() may replace it.
 */
package uk.co.talsatra.segmenttrackingclient;

import uk.co.talsatra.util.CustomResourceBundle;

public class SegmentTrackingConstants extends CustomResourceBundle {

	public SegmentTrackingConstants() {
		super("segment_tracking");
	}

	private static SegmentTrackingConstants instance = null;

	/**
	 * Synchronized so concurrent callers share one instance; a new instance is built on the first
	 * call and whenever reloadProperties() returns true, which re-reads every instance field
	 * below.
	 */
	public static synchronized SegmentTrackingConstants get() {
		if ((instance == null) || (instance.reloadProperties()))
			instance = new SegmentTrackingConstants();
		return instance;
	}

	/**
	 * Fixed codes that no reload changes; user types run 1 to 5.
	 */
	public static final Integer USER_TYPE_ACTIVE = 1;
	public static final Integer USER_TYPE_NON_ACTIVE = 2;
	public static final Integer USER_TYPE_PURGED_OUT = 3;
	public static final Integer USER_TYPE_UNSUBSCRIBED = 4;
	public static final Integer USER_TYPE_NOT_SUBSCRIBED = 5;

	/**
	 * Subscription request codes, numbered separately from the user types though both start at 1.
	 */
	public static final Integer SUBSCRIPTION_EVENT_REQUEST_TYPE_SUBSCRIPTION = 1;
	public static final Integer SUBSCRIPTION_EVENT_REQUEST_TYPE_RESUBSCRIPTION = 2;
	public static final Integer SUBSCRIPTION_EVENT_REQUEST_TYPE_UNSUBSCRIPTION = 3;
	public static final Integer SUBSCRIPTION_EVENT_REQUEST_TYPE_PURGED_OUT = 4;

	public static final String HTTP_PARAMETER_SERVICE_NAME = "service_name";
	public static final String HTTP_PARAMETER_LIST = "list";

	/**
	 * Record keys for the two stored lists; the sub-keys below name the list inside each record's
	 * map.
	 */
	public static final String KEY_SMS_ENTRIES = "KEY_SMS_ENTRIES";
	public static final String KEY_SUBSCRIPTION_ENTRIES = "KEY_SUBSCRIPTION_ENTRIES";

	public static final String SUB_KEY_SMS_ENTRIES_LIST = "SUB_KEY_SMS_ENTRIES_LIST";
	public static final String
			SUB_KEY_SUBSCRIPTION_ENTRIES_LIST = "SUB_KEY_SUBSCRIPTION_ENTRIES_LIST";

	/**
	 * Read during construction, so a changed property takes effect only when get() builds a new
	 * instance.
	 */
	public Integer SEGMENT_TRACKING_BDB_SYNC_INTERVAL =
			getInteger("SEGMENT_TRACKING_BDB_SYNC_INTERVAL");
	public Integer SEGMENT_TRACKING_SYNC_TYPE = getInteger("SEGMENT_TRACKING_SYNC_TYPE");

	public String SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES =
			getString("SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES");
	public String SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SUBSCRIPTION_ENTRIES =
			getString("SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SUBSCRIPTION_ENTRIES");
	public String SMS_MESSAGE_SESSION_BDB_NAME = getString("SMS_MESSAGE_SESSION_BDB_NAME");
	public String SUBSCRIPTION_SESSION_BDB_NAME = getString("SUBSCRIPTION_SESSION_BDB_NAME");

	public final Integer BERKELEY_SESSION_DATABASE_TIMEOUT_IN_MINUTES =
			getInteger("BERKELEY_SESSION_DATABASE_TIMEOUT_IN_MINUTES");

	public final Integer BATCH_SIZE_TO_SEND_REQUEST_TO_SERVER =
			getInteger("BATCH_SIZE_TO_SEND_REQUEST_TO_SERVER");

	/**
	 * Minutes after the last send before a non-empty list is sent even when it is not over the
	 * batch size.
	 */
	public final Integer COMULATIVE_REQUESTS_TO_SERVER_TIMELIMIT_IN_MINUTES =
			getInteger("COMULATIVE_REQUESTS_TO_SERVER_TIMELIMIT_IN_MINUTES");

	public final Integer SEND_REQUESTS_TO_SERVER_POLLER_INTERVAL_IN_SECONDS =
			getInteger("SEND_REQUESTS_TO_SERVER_POLLER_INTERVAL_IN_SECONDS");

	public final String SERVICE_NAME = getString("SERVICE_NAME");

	public final String SEGMENT_TRACKING_APPLICATION_URL_FOR_SMS_MESSAGE =
			getString("SEGMENT_TRACKING_APPLICATION_URL_FOR_SMS_MESSAGE");

	public final String
			SEGMENT_TRACKING_URL_FOR_SUBSCRIPTION_EVENT =
					getString("SEGMENT_TRACKING_URL_FOR_SUBSCRIPTION_EVENT");

	public final String SUBSCRIPTION_EVENT_TIMESTAMP_FORMAT =
			getString("SUBSCRIPTION_EVENT_TIMESTAMP_FORMAT");

}
