package uk.co.talsatra.segmenttrackingclient.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Returns the JSON text of the given object, read through its getters.
	 * 
	 * @param object
	 *            {@link Object}
	 * @return {@link String}
	 * @throws Exception
	 */
	public static String getJsonString(Object object) throws Exception {
		return mapper.writeValueAsString(object);
	}
}
