/*
 * The tests drive the SegmentTrackingUtils singleton against a local HTTP server started once for
 * the class. The server prints each entry it receives as "kind: json" into an in-memory buffer,
 * and the helper methods poll that buffer for up to ten seconds. All tests share the singleton,
 * the buffer and the poller thread, so each test uses its own msisdns to find its lines. A null or
 * old last-updated timestamp lets the next cumulative send go out, while a recent one holds
 * entries back. The last test rebuilds the singleton through reflection to act as a restart.
 */
package uk.co.talsatra.segmenttrackingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import uk.co.talsatra.comm.domain.Message;
import uk.co.talsatra.segmenttrackingclient.poller.SendRequestToServerPoller;
import uk.co.talsatra.segmenttrackingserver.SegmentTrackingServer;

public class SegmentTrackingUtilsTest {

	private static Logger log = LoggerFactory.getLogger(SegmentTrackingUtilsTest.class);

	/**
	 * Only ever appended to, so lines from earlier tests stay; lookups match on the msisdn rather
	 * than on position.
	 */
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static HttpServer server;

	/**
	 * Starts the stand-in server on the port of the test settings.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Autoflush is on, so each println from the server's handler threads reaches the buffer as
		// soon as it is made.
		server = SegmentTrackingServer.start(new PrintStream(received, true, "UTF-8"));
	}

	/**
	 * Shuts the client and the server down.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		SegmentTrackingUtils.getInstance().shutdown();
		// A delay of zero stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/**
	 * Waits up to ten seconds for the server to print the entry of the msisdn, and returns it.
	 */
	private static JsonNode awaitEntry(String kind, String msisdn) throws Exception {
		// One hundred tries with a 100 ms sleep give the ten-second limit; the whole buffer is
		// scanned again each time.
		for (int i = 0; i < 100; i++) {
			for (String line : received.toString("UTF-8").split("\n")) {
				if (line.startsWith(kind + ": ") && line.contains("\"" + msisdn + "\"")) {
					// Skips the kind and ": ", so for "sms entry: {...}" the JSON starts at index
					// 11.
					return new ObjectMapper().readTree(line.substring(kind.length() + 2));
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The server got no " + kind + " for " + msisdn);
	}

	/**
	 * Waits up to ten seconds for the server to print count entries of the kind that hold the text,
	 * and checks that it printed that many.
	 */
	private static void awaitCount(String kind, String text, long count) throws Exception {
		long found = 0;
		// A found count above the target also ends the loop and then fails the assertEquals, which
		// is how a duplicate send shows up.
		for (int i = 0; (i < 100) && (found < count); i++) {
			Thread.sleep(100);
			// The caller's text is matched anywhere in the line; passing "\"concurrent" with its
			// leading quote matches only a JSON string value that starts with it.
			found = Arrays.stream(received.toString("UTF-8").split("\n")).filter(line -> line.startsWith(kind + ": ") && line.contains(text)).count();
		}
		assertEquals(kind, count, found);
	}

	/**
	 * Returns the running poller thread, or null.
	 */
	private static Thread pollerThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Liveness is checked because a poller that was shut down can stay listed until its
			// thread ends.
			if (thread.getName().equals(SendRequestToServerPoller.name) && thread.isAlive()) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * Queues an sms entry of the msisdn.
	 */
	private static void queueSms(SegmentTrackingUtils utils, String msisdn) throws Exception {
		// Fixed shortcode and text, isKeyword false and no feature leg; only the msisdn varies
		// between calls.
		utils.sendSmsEntryForSegmentTracking(new Message(msisdn, "5555", "hello"), false, SegmentTrackingConstants.USER_TYPE_ACTIVE, null);
	}

	@Test
	public void getInstanceOpensBothDatabasesAndStartsThePoller() {
		SegmentTrackingUtils.getInstance();
		// 00000000.jdb is the first log file Berkeley DB JE writes in an environment folder, so
		// its presence shows the environment was opened.
		assertTrue(new File(SegmentTrackingConstants.get().SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES, "00000000.jdb").exists());
		assertTrue(new File(SegmentTrackingConstants.get().SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SUBSCRIPTION_ENTRIES, "00000000.jdb").exists());
		assertNotNull(pollerThread());
	}

	@Test
	public void pollerSendsSmsEntryWithItsTextUrlEncoded() throws Exception {
		SegmentTrackingUtils utils = SegmentTrackingUtils.getInstance();
		utils.sendSmsEntryForSegmentTracking(new Message("447700900002", "5555", "héllo wörld"), true, SegmentTrackingConstants.USER_TYPE_NON_ACTIVE, "leg");
		// A null timestamp lets the poller send on its next poll instead of waiting for the time
		// limit.
		utils.setSmsEntriesLastUpdatedTimestamp(null);
		JsonNode entry = awaitEntry("sms entry", "447700900002");
		assertEquals("5555", entry.get("shortcode").asText());
		// Form encoding of UTF-8: é is bytes C3 A9, ö is C3 B6, and the space becomes "+".
		assertEquals("h%C3%A9llo+w%C3%B6rld", entry.get("text").asText());
		// The test expects USER_TYPE_NON_ACTIVE to arrive as userType 2.
		assertEquals(2, entry.get("userType").asInt());
		assertEquals(SegmentTrackingConstants.get().SERVICE_NAME, entry.get("serviceName").asText());
		assertEquals("leg", entry.get("featureLeg").asText());
		assertTrue(entry.get("isKeyword").asBoolean());
		// A message without text is refused.
		assertThrows(NullPointerException.class, () -> utils.sendSmsEntryForSegmentTracking(new Message("447700900022", "5555", null), true, SegmentTrackingConstants.USER_TYPE_ACTIVE, null));
	}

	@Test
	public void pollerSendsSubscriptionEvent() throws Exception {
		SegmentTrackingUtils utils = SegmentTrackingUtils.getInstance();
		utils.sendSubscriptionEventForSegmentTracking("447700900003", SegmentTrackingConstants.SUBSCRIPTION_EVENT_REQUEST_TYPE_UNSUBSCRIPTION, "2026-12-16 10:00:00", log);
		utils.setSubscriptionEntriesLastUpdatedTimestamp(null);
		JsonNode entry = awaitEntry("subscription event", "447700900003");
		assertEquals("2026-12-16 10:00:00", entry.get("timestamp").asText());
		assertEquals(SegmentTrackingConstants.get().SERVICE_NAME, entry.get("serviceName").asText());
		// The test expects the unsubscription request type to arrive as 3.
		assertEquals(3, entry.get("requestType").asInt());
	}

	@Test
	public void comulativeRequestsWaitForMoreThanBatchSizeOrTheTimeLimit() throws Exception {
		SegmentTrackingUtils utils = SegmentTrackingUtils.getInstance();
		// A null timestamp counts as passed: whatever waits is sent.
		utils.setSmsEntriesLastUpdatedTimestamp(null);
		utils.setSubscriptionEntriesLastUpdatedTimestamp(null);
		// This first send clears whatever earlier tests left queued, so the checks below see only
		// this test's entries.
		utils.sendComulativeRequestsToServer();
		// The time limit is taken to lie between 14 and 16 minutes, so this timestamp holds
		// entries back and the one below releases them.
		DateTime withinLimit = DateTime.now().minusMinutes(14);
		utils.setSmsEntriesLastUpdatedTimestamp(withinLimit);
		utils.setSubscriptionEntriesLastUpdatedTimestamp(withinLimit);
		queueSms(utils, "447700900004");
		utils.sendSubscriptionEventForSegmentTracking("447700900004", SegmentTrackingConstants.SUBSCRIPTION_EVENT_REQUEST_TYPE_SUBSCRIPTION, "2026-12-16 10:00:00", log);
		utils.sendComulativeRequestsToServer();
		// assertSame on the very same object shows the timestamp was not replaced, meaning nothing
		// was sent.
		assertSame(withinLimit, utils.getSmsEntriesLastUpdatedTimestamp());
		assertSame(withinLimit, utils.getSubscriptionEntriesLastUpdatedTimestamp());

		DateTime pastLimit = DateTime.now().minusMinutes(16);
		utils.setSmsEntriesLastUpdatedTimestamp(pastLimit);
		utils.setSubscriptionEntriesLastUpdatedTimestamp(pastLimit);
		utils.sendComulativeRequestsToServer();
		awaitEntry("sms entry", "447700900004");
		awaitEntry("subscription event", "447700900004");

		utils.setSmsEntriesLastUpdatedTimestamp(withinLimit);
		// Queues exactly 100 entries, numbered 100 to 199; the assertion below shows that a list
		// of that size still waits.
		for (int i = 100; i < 200; i++) {
			queueSms(utils, "447700900" + i);
		}
		utils.sendComulativeRequestsToServer();
		assertSame("a full batch waits", withinLimit, utils.getSmsEntriesLastUpdatedTimestamp());
		// The 101st entry takes the list past the batch size, so the whole list goes out,
		// including the first entry, 447700900100.
		queueSms(utils, "447700900200");
		utils.sendComulativeRequestsToServer();
		awaitEntry("sms entry", "447700900200");
		awaitEntry("sms entry", "447700900100");

		// The sent list was emptied, so nothing is left to send.
		utils.setSmsEntriesLastUpdatedTimestamp(null);
		utils.sendComulativeRequestsToServer();
		// The timestamp stays null because an empty list leads to no send.
		assertNull(utils.getSmsEntriesLastUpdatedTimestamp());

		// Entries queued by other threads while batches are sent are all sent, once each.
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "concurrent" + t + "-";
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 2000; i++) {
						queueSms(utils, prefix + i);
						utils.sendSubscriptionEventForSegmentTracking(prefix + i, SegmentTrackingConstants.SUBSCRIPTION_EVENT_REQUEST_TYPE_SUBSCRIPTION, "2026-12-16 10:00:00", log);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads[t].start();
		}
		// The main thread keeps sending while two threads each queue 2000 sms entries and 2000
		// subscription events, so sends overlap with queuing.
		while (threads[0].isAlive() || threads[1].isAlive()) {
			utils.sendComulativeRequestsToServer();
		}
		utils.setSmsEntriesLastUpdatedTimestamp(null);
		utils.setSubscriptionEntriesLastUpdatedTimestamp(null);
		utils.sendComulativeRequestsToServer();
		// Exactly 4000 per kind are required, so a lost entry or a duplicate both fail.
		awaitCount("sms entry", "\"concurrent", 4000);
		awaitCount("subscription event", "\"concurrent", 4000);
	}

	@Test
	public void shutdownSavesQueuedEntriesThatTheNextStartSends() throws Exception {
		SegmentTrackingUtils utils = SegmentTrackingUtils.getInstance();
		// Fresh timestamps hold the two entries back, so they are still queued when shutdown runs.
		utils.setSmsEntriesLastUpdatedTimestamp(DateTime.now());
		utils.setSubscriptionEntriesLastUpdatedTimestamp(DateTime.now());
		queueSms(utils, "447700900005");
		utils.sendSubscriptionEventForSegmentTracking("447700900005", SegmentTrackingConstants.SUBSCRIPTION_EVENT_REQUEST_TYPE_SUBSCRIPTION, "2026-12-16 10:00:00", log);
		Thread poller = pollerThread();
		utils.shutdown();
		poller.join(5000);
		assertFalse(poller.isAlive());

		// A new start, as in the next run of the program.
		Field instance = SegmentTrackingUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SegmentTrackingUtils.getInstance();
		awaitEntry("sms entry", "447700900005");
		awaitEntry("subscription event", "447700900005");

		// A start whose database can't be opened: shutdown fails, yet stops the poller.
		SegmentTrackingUtils.getInstance().shutdown();
		SegmentTrackingConstants constants = SegmentTrackingConstants.get();
		String path = constants.SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES;
		// A plain file as the database folder means the database can't be opened; clearing the
		// three static fields below forces getInstance to try again with this path.
		constants.SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES = "pom.xml";
		for (String name : new String[] { "instance", "smsEntriesDatabase", "subscriptionEntriesDatabase" }) {
			Field field = SegmentTrackingUtils.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		utils = SegmentTrackingUtils.getInstance();
		poller = pollerThread();
		assertThrows(NullPointerException.class, utils::shutdown);
		poller.join(5000);
		// The path is restored and the instance cleared, so the getInstance in stopServer opens
		// the databases at the real path.
		constants.SEGMENT_TRACKING_SESSION_BDB_PATH_FOR_SMS_ENTRIES = path;
		instance.set(null, null);
		assertFalse(poller.isAlive());
	}
}
