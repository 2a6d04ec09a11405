import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
* Log file manager for jdd programs
*
*/
public class jddLog {

	// A fresh file each call, every line written through at once
	public PrintWriter getWriter(String fileName) throws Exception {
		// FileWriter without an append flag empties any existing file first.
		return new PrintWriter(new FileWriter(fileName, StandardCharsets.UTF_8), true);
	}
}
