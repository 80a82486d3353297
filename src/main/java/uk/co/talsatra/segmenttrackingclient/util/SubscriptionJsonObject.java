/*
 * Holds one subscription event's msisdn, timestamp, service name and request type; @Persistent
 * lets Berkeley DB store it inside an entity, and its getters supply the fields when it is written
 * as JSON.
 */
package uk.co.talsatra.segmenttrackingclient.util;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;

@Persistent
public class SubscriptionJsonObject implements Serializable{

	private static final long serialVersionUID = 1L;

	String msisdn;
	String timestamp;
	String serviceName;
	Integer requestType;

	/**
	 * Berkeley DB's persistence layer rebuilds stored instances through this no-argument
	 * constructor.
	 */
	public SubscriptionJsonObject(){

	}

	/**
	 * Creates a subscription event entry.
	 */
	public SubscriptionJsonObject(String msisdn, String timestamp, String serviceName, Integer requestType) {
		super();
		this.msisdn = msisdn;
		this.timestamp = timestamp;
		this.serviceName = serviceName;
		this.requestType = requestType;
	}

	/**
	 * Gets the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * Gets the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Gets the requestType
	 */
	public Integer getRequestType() {
		return requestType;
	}
}
