/*
 * Wraps a Properties table that is loaded from and saved to a file and read or written by key.
 * Loading uses try-with-resources so the streams close even when reading fails, and any exception
 * is rethrown to the caller.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
* Resource manager for jdd programs
*
*/
public class jddSettings {

	// Global members
	private Properties properties = new Properties();

	public void loadProperties(String fileName) throws Exception {
		try (FileInputStream fis = new FileInputStream(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis)) {
			properties.load(bis);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void saveProperties(String fileName) throws Exception {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			properties.save(bos,"Program settings");
			bos.close();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getProperties(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * Null keys or values are ignored, since Properties, as a Hashtable, rejects nulls.
	 */
	public void setProperties(String key, String value) {
		if ((key != null) && (value != null)) {
			properties.put(key,value);
		}
	}
}
