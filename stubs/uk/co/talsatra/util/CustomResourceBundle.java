/*
 * Stand-in for the maker's CustomResourceBundle, which no registry serves: it loads
 * <name>.properties from the classpath and tells when that file has changed since it was loaded.
 */
package uk.co.talsatra.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;

public class CustomResourceBundle {

	private final URL url;
	private final long loadedLastModified;
	private final Properties properties = new Properties();

	/**
	 * Loads the properties file of the given bundle name from the classpath.
	 * 
	 * @param name
	 *            {@link String}
	 */
	public CustomResourceBundle(String name) {
		url = CustomResourceBundle.class.getClassLoader().getResource(name + ".properties");
		if (url == null) {
			throw new MissingResourceException("No " + name + ".properties on the classpath", getClass().getName(), name);
		}
		loadedLastModified = lastModified();
		try (InputStream in = url.openStream()) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the value of the key, or null when the bundle has none.
	 * 
	 * @param key
	 *            {@link String}
	 * @return {@link String}
	 */
	public String getString(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns the value of the key as an Integer, or null when the bundle has none.
	 * 
	 * @param key
	 *            {@link String}
	 * @return {@link Integer}
	 */
	public Integer getInteger(String key) {
		String value = getString(key);
		return (value == null) ? null : Integer.valueOf(value.trim());
	}

	/**
	 * Tells whether the properties file has changed since this instance loaded it.
	 * 
	 * @return true when it has
	 */
	public boolean reloadProperties() {
		return lastModified() != loadedLastModified;
	}

	/**
	 * Returns the modification time of the properties file, or 0 where it is not a plain file (in
	 * a jar).
	 * 
	 * @return {@link Long}
	 */
	private long lastModified() {
		try {
			return "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified() : 0;
		} catch (URISyntaxException e) {
			return 0;
		}
	}
}
