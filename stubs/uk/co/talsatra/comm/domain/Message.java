/*
 * Stand-in for the maker's Message, which no registry serves: the message a caller hands in, with
 * only the fields that this library reads.
 */
package uk.co.talsatra.comm.domain;

public class Message {

	private final String msisdn;
	private final String shortcode;
	private final String text;

	/**
	 * Creates a message.
	 */
	public Message(String msisdn, String shortcode, String text) {
		this.msisdn = msisdn;
		this.shortcode = shortcode;
		this.text = text;
	}

	/**
	 * Gets the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * Gets the shortcode
	 */
	public String getShortcode() {
		return shortcode;
	}

	/**
	 * Gets the text
	 */
	public String getText() {
		return text;
	}
}
