/*
* Replacement of the Java Communications API (javax.comm) over jSerialComm,
* with only the members jddSerialServer calls.
*/
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort extends CommPort {

	// same values as jSerialComm's, handed on as they are
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

	private boolean notifyData = false;
	private boolean notifyBreak = false;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	/**
	 * Unsupported parameters throw a plain Exception here, where javax.comm throws
	 * UnsupportedCommOperationException.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception {
		if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
			throw new Exception("Unsupported port parameters");
		}
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		notifyBreak = enable;
	}

	/**
	 * The result of addDataListener is dropped, so a second listener is not reported here, whereas
	 * javax.comm throws TooManyListenersException.
	 */
	public void addEventListener(final SerialPortEventListener listener) {
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE
					| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				int type = event.getEventType();
				if (notifyData && (type & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) != 0) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
				if (notifyBreak && (type & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT) != 0) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.BI));
				}
			}
		});
	}

	public void removeEventListener() {
		port.removeDataListener();
	}
}
