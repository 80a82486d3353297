/*
 * Stand-in for the maker's BerkeleyDatabaseEntryDPL, which no registry serves: one Berkeley DB
 * (JE) record, with its key, its object and the date it expires.
 */
package uk.co.talsatra.session;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

@Entity
public class BerkeleyDatabaseEntryDPL<T> {

	@PrimaryKey
	private String key;
	private T object;
	private Date expiryTimestamp;

	/**
	 * The persistence layer needs this no-argument constructor.
	 */
	private BerkeleyDatabaseEntryDPL() {
	}

	/**
	 * Creates a record.
	 */
	public BerkeleyDatabaseEntryDPL(String key, T object, Date expiryTimestamp) {
		this.key = key;
		this.object = object;
		this.expiryTimestamp = expiryTimestamp;
	}

	/**
	 * Gets the object
	 */
	public T getObject() {
		return object;
	}
}
