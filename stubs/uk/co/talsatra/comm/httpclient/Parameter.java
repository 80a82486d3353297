/*
 * Stand-in for the maker's Parameter, which no registry serves: the value of one request field.
 */
package uk.co.talsatra.comm.httpclient;

public class Parameter {

	private final String value;

	/**
	 * Creates a parameter. The flag belongs to the maker's library; nothing in this stand-in uses
	 * it.
	 */
	public Parameter(String value, boolean flag) {
		this.value = value;
	}

	/**
	 * Gets the value
	 */
	public String getValue() {
		return value;
	}
}
