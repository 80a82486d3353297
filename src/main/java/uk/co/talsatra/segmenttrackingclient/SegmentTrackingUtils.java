package uk.co.talsatra.segmenttrackingclient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.domain.Message;
import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.segmenttrackingclient.poller.ClientPollingManager;
import uk.co.talsatra.segmenttrackingclient.util.HttpPostRequestCreator;
import uk.co.talsatra.segmenttrackingclient.util.JsonMapper;
import uk.co.talsatra.segmenttrackingclient.util.SmsMessageJsonObject;
import uk.co.talsatra.segmenttrackingclient.util.SubscriptionJsonObject;
import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

public class SegmentTrackingUtils {

	private static Logger log = LoggerFactory.getLogger(SegmentTrackingUtils.class);

	private static BerkeleyDatabaseDPL<HashMap<String, Object>> smsEntriesDatabase = null;
	private static BerkeleyDatabaseDPL<HashMap<String, Object>> subscriptionEntriesDatabase = null;

	private List<SmsMessageJsonObject> smsEntriesList = Collections.synchronizedList(new ArrayList<SmsMessageJsonObject>());
	private List<SubscriptionJsonObject> subscriptionEntriesList = Collections.synchronizedList(new ArrayList<SubscriptionJsonObject>());

	private static SegmentTrackingUtils instance;

	/**
	 * Any failure during setup is only logged, so the instance is still created and returned by
	 * getInstance().
	 */
	private SegmentTrackingUtils() {
		try {
			initializeResources();
		} catch (Exception e) {
			log.error("Error occurred while loading resources", e);
		}
	}

	/**
	 * Initializes databases and pollers.
	 * 
	 * @throws Exception
	 */
	private void initializeResources() throws Exception {
		// The polling manager is started before the databases are opened.
		ClientPollingManager.startPollingManager();
		// created/initialized databases
		smsEntriesDatabase = new BerkeleyDatabaseDPL<HashMap<String, Object>>(SegmentTrackingConstants.get().SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES,
				SegmentTrackingConstants.get().SMS_MESSAGE_SESSION_BDB_NAME, true, true, SegmentTrackingConstants.get().SEGMENT_TRACKING_SYNC_TYPE,
				SegmentTrackingConstants.get().SEGMENT_TRACKING_BDB_SYNC_INTERVAL);
		subscriptionEntriesDatabase = new BerkeleyDatabaseDPL<HashMap<String, Object>>(
				SegmentTrackingConstants.get().SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SUBSCRIPTION_ENTRIES, SegmentTrackingConstants.get().SUBSCRIPTION_SESSION_BDB_NAME, true, true, SegmentTrackingConstants.get().SEGMENT_TRACKING_SYNC_TYPE,
				SegmentTrackingConstants.get().SEGMENT_TRACKING_BDB_SYNC_INTERVAL);
		log.debug("Databases initializeed");
		// The lists loaded here replace the empty lists set when the fields were initialized.
		loadSavedSmsEntries();
		loadSavedSubscriptionEntries();
	}

	/**
	 * Loads saved subscription entries from database
	 * 
	 * @throws Exception
	 */
	private void loadSavedSubscriptionEntries() throws Exception {
		BerkeleyDatabaseEntryDPL<HashMap<String, Object>> subscriptionEntries = subscriptionEntriesDatabase.getRecord(SegmentTrackingConstants.KEY_SUBSCRIPTION_ENTRIES);
		if (subscriptionEntries == null) {
			log.debug("SUB: First Time as no record found");
			// A new record is stored with an empty map, so the lookup of the list key below
			// returns null and a fresh list is used.
			subscriptionEntries = createNewBerkeleyDatabaseEntry(SegmentTrackingConstants.KEY_SUBSCRIPTION_ENTRIES);
			subscriptionEntriesDatabase.addRecord(subscriptionEntries);
		}
		// The stored value must be a list of these objects, or the cast fails when the list is
		// used.
		List<SubscriptionJsonObject> savedSubscriptionEntries = (List<SubscriptionJsonObject>) subscriptionEntries.getObject().get(SegmentTrackingConstants.SUB_KEY_SUBSCRIPTION_ENTRIES_LIST);
		if (savedSubscriptionEntries == null) {
			log.debug("SUB: List from db is empty");
			savedSubscriptionEntries = new ArrayList<SubscriptionJsonObject>();
		}
		// Later entries are added to the list read from the database, and this list is what gets
		// written back at shutdown.
		this.subscriptionEntriesList = savedSubscriptionEntries;
	}

	/**
	 * Loads saved sms entries from database
	 * 
	 * @throws Exception
	 */
	private void loadSavedSmsEntries() throws Exception {
		BerkeleyDatabaseEntryDPL<HashMap<String, Object>> smsEntries = smsEntriesDatabase.getRecord(SegmentTrackingConstants.KEY_SMS_ENTRIES);
		if (smsEntries == null) {
			log.debug("SMS: First Time as no record found");
			smsEntries = createNewBerkeleyDatabaseEntry(SegmentTrackingConstants.KEY_SMS_ENTRIES);
			smsEntriesDatabase.addRecord(smsEntries);
		}
		// The stored value must be a list of these objects, or the cast fails when the list is
		// used.
		List<SmsMessageJsonObject> savedSmsEntries = (List<SmsMessageJsonObject>) smsEntries.getObject().get(SegmentTrackingConstants.SUB_KEY_SMS_ENTRIES_LIST);
		if (savedSmsEntries == null) {
			log.debug("SMS: List from db is empty");
			savedSmsEntries = new ArrayList<SmsMessageJsonObject>();
		}
		this.smsEntriesList = savedSmsEntries;
	}

	/**
	 * returns singleton object. Creates new one if not present
	 * 
	 * @return
	 */
	public static synchronized SegmentTrackingUtils getInstance() {
		if (null == instance) {
			instance = new SegmentTrackingUtils();
		}
		return instance;
	}

	/**
	 * It holds the DateTime when the sms entries list was last updated
	 */
	private DateTime smsEntriesLastUpdatedTimestamp = null;

	/**
	 * It holds the DateTime when the subscription entries list was last updated
	 */
	private DateTime subscriptionEntriesLastUpdatedTimestamp = null;

	/**
	 * Queues incoming sms data to be sent to the server
	 * 
	 * @param mo
	 *            {@link Message}
	 * @param isKeyword
	 *            {@link Boolean}
	 * @param userType
	 *            {@link Integer}
	 * @param featureLegWithKeyword
	 *            {@link String}
	 * @throws Exception
	 */
	public synchronized void sendSmsEntryForSegmentTracking(Message mo, Boolean isKeyword, Integer userType, String featureLegWithKeyword) throws Exception {
		log.debug("New SMS Entry {}", mo);
		// The text is URL-encoded as UTF-8 before it is queued, so the server receives the encoded
		// form. A null text throws here and nothing is queued.
		String encodedText = URLEncoder.encode(mo.getText(), "UTF-8");
		SmsMessageJsonObject obj = new SmsMessageJsonObject(mo.getMsisdn(), mo.getShortcode(), encodedText, userType, SegmentTrackingConstants.get().SERVICE_NAME, featureLegWithKeyword, isKeyword);
		smsEntriesList.add(obj);
	}

	/**
	 * Queues subscription events to be sent to the server
	 * 
	 * @param msisdn
	 *            {@link String}
	 * @param requestType
	 *            {@link Integer}
	 * @param timestamp
	 *            {@link String}
	 * @param log
	 *            {@link Logger}
	 * @throws Exception
	 */
	public synchronized void sendSubscriptionEventForSegmentTracking(String msisdn, Integer requestType, String timestamp, Logger log) throws Exception {
		// This goes to the caller's logger, because the parameter hides the class logger.
		log.debug("New Subscription Entry {}", msisdn);
		SubscriptionJsonObject obj = new SubscriptionJsonObject(msisdn, timestamp, SegmentTrackingConstants.get().SERVICE_NAME, requestType);
		subscriptionEntriesList.add(obj);
	}

	/**
	 * Tries to send the saved json to the server. One time rather than polling.
	 * 
	 * @param url
	 *            {@link String}
	 * @param parameters
	 *            {@link HashMap}
	 * @throws Exception
	 */
	private void sendAsyncHttpRequest(String url, HashMap<String, Parameter> parameters) throws Exception {
		// The request is only queued here, so a send failure is not reported to the caller.
		log.info("Sending request to server. URL = {}| Params = {}", url, parameters);
		DefaultHttpClient.getInstance().sendRequestInBackground(url, parameters, 2, true, null, new HttpPostRequestCreator());

	}

	/**
	 * Sends the saved sms and subscription entries to the server
	 * 
	 * @throws Exception
	 */
	public synchronized void sendComulativeRequestsToServer() throws Exception {
		// A batch is sent when the list is strictly larger than the batch size (with 100, at the
		// 101st entry), or when the time limit has passed and at least one entry waits. The first
		// call sends any entries at once, because a null timestamp counts as passed.
		if ((smsEntriesList.size() > SegmentTrackingConstants.get().BATCH_SIZE_TO_SEND_REQUEST_TO_SERVER) || ((isTimePassed(smsEntriesLastUpdatedTimestamp)) && (smsEntriesList.size() > 0))) {
			log.debug("Sending sms entries list to segment tracking server. size : {} ", smsEntriesList.size());
			// The list is serialized before it is cleared, so the request carries its own
			// snapshot.
			String jsonString = JsonMapper.getJsonString(smsEntriesList);
			HashMap<String, Parameter> parameters = new HashMap<>();
			parameters.put(SegmentTrackingConstants.HTTP_PARAMETER_LIST, new Parameter(jsonString, false));
			sendAsyncHttpRequest(SegmentTrackingConstants.get().SEGMENT_TRACKING_APPLICATION_URL_FOR_SMS_MESSAGE, parameters);
			// The list is emptied once the request is handed to the background sender, so entries
			// are not kept here for a resend.
			smsEntriesList.clear();
			// The timer restarts from the last send, not the last added entry.
			setSmsEntriesLastUpdatedTimestamp(DateTime.now());
		}
		if ((subscriptionEntriesList.size() > SegmentTrackingConstants.get().BATCH_SIZE_TO_SEND_REQUEST_TO_SERVER) || ((isTimePassed(subscriptionEntriesLastUpdatedTimestamp) && (subscriptionEntriesList.size() > 0)))) {
			log.debug("Sending subscription entries list to segment tracking server. size : {} ", subscriptionEntriesList.size());
			String jsonString = JsonMapper.getJsonString(subscriptionEntriesList);
			HashMap<String, Parameter> parameters = new HashMap<>();
			parameters.put(SegmentTrackingConstants.HTTP_PARAMETER_LIST, new Parameter(jsonString, false));
			sendAsyncHttpRequest(SegmentTrackingConstants.get().SEGMENT_TRACKING_URL_FOR_SUBSCRIPTION_EVENT, parameters);
			subscriptionEntriesList.clear();
			setSubscriptionEntriesLastUpdatedTimestamp(DateTime.now());
		}
	}

	/**
	 * Checks if given time is passed
	 * 
	 * @param timestamp
	 *            {@link DateTime}
	 * @return
	 */
	private boolean isTimePassed(DateTime timestamp) {
		if (timestamp == null) {
			return true;
		} else {
			// For example, a last send at 10:00 with a 15 minute limit counts as passed only after
			// 10:15.
			if (timestamp.plusMinutes(SegmentTrackingConstants.get().COMULATIVE_REQUESTS_TO_SERVER_TIMELIMIT_IN_MINUTES).isBeforeNow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the subscriptionEntriesLastUpdatedTimestamp
	 * 
	 * @return {@link DateTime}
	 */
	public DateTime getSubscriptionEntriesLastUpdatedTimestamp() {
		return subscriptionEntriesLastUpdatedTimestamp;
	}

	/**
	 * Sets the subscriptionEntriesLastUpdatedTimestamp
	 * 
	 * @param subscriptionEntriesLastUpdatedTimestamp
	 *            {@link DateTime}
	 */
	public void setSubscriptionEntriesLastUpdatedTimestamp(DateTime subscriptionEntriesLastUpdatedTimestamp) {
		this.subscriptionEntriesLastUpdatedTimestamp = subscriptionEntriesLastUpdatedTimestamp;
	}

	/**
	 * Gets the smsEntriesLastUpdatedTimestamp
	 * 
	 * @return {@link DateTime}
	 */
	public DateTime getSmsEntriesLastUpdatedTimestamp() {
		return smsEntriesLastUpdatedTimestamp;
	}

	/**
	 * Sets the smsEntriesLastUpdatedTimestamp
	 * 
	 * @param smsEntriesLastUpdatedTimestamp
	 *            {@link DateTime}
	 */
	public void setSmsEntriesLastUpdatedTimestamp(DateTime smsEntriesLastUpdatedTimestamp) {
		this.smsEntriesLastUpdatedTimestamp = smsEntriesLastUpdatedTimestamp;
	}

	/**
	 * Stops the poller and shuts down database
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception {
		// The pending lists are written before the databases shut down, because the writes need
		// open databases.
		// The rest is shut down even when a write fails, or when a database never opened.
		try {
			updateSmsEntriesToBdb();
			updateSubscriptionEntriesToBdb();
		} finally {
			if (smsEntriesDatabase != null) {
				smsEntriesDatabase.shutdown();
			}
			if (subscriptionEntriesDatabase != null) {
				subscriptionEntriesDatabase.shutdown();
			}
			ClientPollingManager.shutdown();
			DefaultHttpClient.getInstance().shutdown();
		}
		log.info("Segment Tracking poller and bdb closed");
	}

	/**
	 * Updates the pending subscription entries list to bdb
	 * 
	 * @throws Exception
	 */
	private synchronized void updateSubscriptionEntriesToBdb() throws Exception {
		// The record is created on first load, and again here if it has expired since then.
		BerkeleyDatabaseEntryDPL<HashMap<String, Object>> subscriptionEntries = subscriptionEntriesDatabase.getRecord(SegmentTrackingConstants.KEY_SUBSCRIPTION_ENTRIES);
		if (subscriptionEntries == null) {
			subscriptionEntries = createNewBerkeleyDatabaseEntry(SegmentTrackingConstants.KEY_SUBSCRIPTION_ENTRIES);
		}
		subscriptionEntries.getObject().put(SegmentTrackingConstants.SUB_KEY_SUBSCRIPTION_ENTRIES_LIST, subscriptionEntriesList);
		subscriptionEntriesDatabase.updateRecord(subscriptionEntries);
		log.debug("SUB: Record updated in db {}", subscriptionEntriesList.size());
	}

	/**
	 * Updates the pending sms entries list to bdb
	 * 
	 * @throws Exception
	 */
	private synchronized void updateSmsEntriesToBdb() throws Exception {
		// The record is created on first load, and again here if it has expired since then.
		BerkeleyDatabaseEntryDPL<HashMap<String, Object>> smsEntries = smsEntriesDatabase.getRecord(SegmentTrackingConstants.KEY_SMS_ENTRIES);
		if (smsEntries == null) {
			smsEntries = createNewBerkeleyDatabaseEntry(SegmentTrackingConstants.KEY_SMS_ENTRIES);
		}
		smsEntries.getObject().put(SegmentTrackingConstants.SUB_KEY_SMS_ENTRIES_LIST, smsEntriesList);
		smsEntriesDatabase.updateRecord(smsEntries);
		log.debug("SMS: Record updated in db size of list {}", smsEntriesList.size());
	}

	/**
	 * Creates a new database entry object and it gets purged out after input timeout for the database
	 * 
	 * @param key
	 * @return
	 */
	private BerkeleyDatabaseEntryDPL<HashMap<String, Object>> createNewBerkeleyDatabaseEntry(String key) {
		Calendar expiryTimestamp = new GregorianCalendar();
		// The expiry is now plus the timeout. With 60 minutes, a record created at 10:00 expires
		// at 11:00.
		expiryTimestamp.add(Calendar.MINUTE, SegmentTrackingConstants.get().BERKELEY_SESSION_DATABASE_TIMEOUT_IN_MINUTES);
		return new BerkeleyDatabaseEntryDPL<HashMap<String, Object>>(key, new HashMap<String, Object>(), expiryTimestamp.getTime());
	}
}
