/*
* Replacement of the Java Communications API (javax.comm) over jSerialComm,
* with only the members jddSerialServer calls.
*/
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

	// the jSerialComm port doing the work
	protected com.fazecast.jSerialComm.SerialPort port;

	public InputStream getInputStream() {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void close() {
		port.closePort();
	}
}
