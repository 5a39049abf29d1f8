// Stand-in for the maker's launcher: the configuration of a service, read from a properties file.
package fr.belmerix.gind.launcher;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Configuration {

	private final Map<String, Object> mapObjects = new HashMap<String, Object>();

	public Configuration(URL properties) throws Exception {
		Properties props = new Properties();
		try (InputStream input = properties.openStream()) {
			props.load(input);
		}
		for (String key : props.stringPropertyNames()) {
			mapObjects.put(key, props.getProperty(key).trim());
		}
	}

	public Map<String, Object> getMapObjects() {
		return mapObjects;
	}
}
