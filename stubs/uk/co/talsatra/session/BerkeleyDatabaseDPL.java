/*
 * Stand-in for the maker's BerkeleyDatabaseDPL, which no registry serves: a Berkeley DB (JE)
 * entity store of BerkeleyDatabaseEntryDPL records, kept by their key.
 */
package uk.co.talsatra.session;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

public class BerkeleyDatabaseDPL<T> {

	private final Environment environment;
	private final EntityStore store;
	private final PrimaryIndex<String, BerkeleyDatabaseEntryDPL<T>> index;

	/**
	 * Opens the store named name in the folder path, made if missing. The sync interval is how
	 * often JE flushes its log to disk, in milliseconds; JE has no setting that plainly matches
	 * the sync type code.
	 */
	public BerkeleyDatabaseDPL(String path, String name, boolean allowCreate, boolean transactional, Integer syncType, Integer syncInterval) {
		File folder = new File(path);
		folder.mkdirs();
		EnvironmentConfig environmentConfig = new EnvironmentConfig();
		environmentConfig.setAllowCreate(allowCreate);
		environmentConfig.setTransactional(transactional);
		environmentConfig.setConfigParam(EnvironmentConfig.LOG_FLUSH_SYNC_INTERVAL, syncInterval + " ms");
		environment = new Environment(folder, environmentConfig);
		StoreConfig storeConfig = new StoreConfig();
		storeConfig.setAllowCreate(allowCreate);
		storeConfig.setTransactional(transactional);
		store = new EntityStore(environment, name, storeConfig);
		index = (PrimaryIndex) store.getPrimaryIndex(String.class, BerkeleyDatabaseEntryDPL.class);
	}

	/**
	 * Returns the record of the key, or null when there is none.
	 */
	public BerkeleyDatabaseEntryDPL<T> getRecord(String key) {
		return index.get(key);
	}

	/**
	 * Stores a new record, leaving one of the same key as it is.
	 */
	public void addRecord(BerkeleyDatabaseEntryDPL<T> entry) {
		index.putNoOverwrite(entry);
	}

	/**
	 * Stores a record over the one of the same key.
	 */
	public void updateRecord(BerkeleyDatabaseEntryDPL<T> entry) {
		index.put(entry);
	}

	/**
	 * Closes the store and the environment.
	 */
	public void shutdown() {
		store.close();
		environment.close();
	}
}
