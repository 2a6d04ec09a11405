/*
 * Checks that jddSettings saves its properties to a file in a JUnit temporary folder, and that a
 * fresh instance loads them back, including a key set to null, which reads back as null.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class jddSettingsTest {

	@Test
	void savedSettingsLoadBack(@TempDir File folder) throws Exception {
		String fileName = new File(folder, "settings.jdd").getPath();
		jddSettings settings = new jddSettings();
		settings.setProperties("port", "1234");
		settings.setProperties("comPort", null);
		settings.saveProperties(fileName);

		jddSettings loaded = new jddSettings();
		loaded.loadProperties(fileName);
		assertEquals("1234", loaded.getProperties("port"));
		assertNull(loaded.getProperties("comPort"));
	}
}
