/*
* Replacement of the Java Communications API (javax.comm) over jSerialComm,
* with only the members jddSerialServer calls.
*/
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;
	public static final int BI = 10;

	private int eventType;

	/**
	 * No old and new values, unlike javax.comm.
	 */
	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
