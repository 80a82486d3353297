/*
 * Holds the fields of one SMS message as a plain mutable bean; @Persistent lets Berkeley DB's
 * Direct Persistence Layer store it inside an entity, and Serializable allows Java serialization.
 */
package uk.co.talsatra.segmenttrackingclient.util;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;

@Persistent
public class SmsMessageJsonObject implements Serializable{

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	String msisdn;
	String shortcode;
	String text;
	/**
	 * Integer and Boolean are boxed, so these fields can be null when unset, unlike primitives.
	 */
	Integer userType;
	String serviceName;
	String featureLeg;
	Boolean isKeyword;
	
	/**
	 * Leaves every field null; the Direct Persistence Layer needs a no-argument constructor to
	 * create instances before filling their fields.
	 */
	public SmsMessageJsonObject(){
		
	}

	public SmsMessageJsonObject(String msisdn, String shortcode, String text, Integer userType, String serviceName, String featureLeg, Boolean isKeyword) {
		super();
		this.msisdn = msisdn;
		this.shortcode = shortcode;
		this.text = text;
		this.userType = userType;
		this.serviceName = serviceName;
		this.featureLeg = featureLeg;
		this.isKeyword = isKeyword;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getShortcode() {
		return shortcode;
	}

	public void setShortcode(String shortcode) {
		this.shortcode = shortcode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getFeatureLeg() {
		return featureLeg;
	}

	public void setFeatureLeg(String featureLeg) {
		this.featureLeg = featureLeg;
	}

	/**
	 * Bean tools map this getter to a property named isKeyword, since an is-prefixed getter is
	 * only recognised for primitive boolean.
	 */
	public Boolean getIsKeyword() {
		return isKeyword;
	}

	public void setIsKeyword(Boolean isKeyword) {
		this.isKeyword = isKeyword;
	}	
	
	
	
}
