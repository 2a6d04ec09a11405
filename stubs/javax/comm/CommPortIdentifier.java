/*
* Replacement of the Java Communications API (javax.comm) over jSerialComm,
* with only the members jddSerialServer calls. The system property
* javax.comm.ports (comma-separated device paths) names the ports to list,
* else the serial ports jSerialComm finds are listed.
*/
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private String name;

	CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector ids = new Vector();
		String ports = System.getProperty("javax.comm.ports");
		if (ports != null) {
			for (String name : ports.split(",")) {
				if (name.trim().length() > 0) {
					ids.addElement(new CommPortIdentifier(name.trim()));
				}
			}
		} else {
			for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
				ids.addElement(new CommPortIdentifier(port.getSystemPortPath()));
			}
		}
		return ids.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * appName and timeout are ignored; failure throws IOException, where javax.comm throws
	 * PortInUseException.
	 */
	public CommPort open(String appName, int timeout) throws IOException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort()) {
			throw new IOException("Unable to open port "+name);
		}
		return new SerialPort(port);
	}
}
