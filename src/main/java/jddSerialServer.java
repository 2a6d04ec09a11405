/*
 * Runs the serial side of the bridge as a thread: it opens each serial port in turn at 9600 8N1
 * until a device on one of them sends the serverClient marker, replies with serverId, then waits
 * for a TCP client and announces it with serverRemoteClient. Incoming bytes arrive through
 * serialEvent, which strips carriage returns and hands the chunk to elaborateIncomming; data goes
 * on to jddTCPIPServer.sendString, and lines from the TCP side come back through sendString here.
 * The streams, port and clientConnected flag are static, so they belong to whichever instance
 * opened a port last. Failures go through errorHandler, which notifies the TCP client and asks GUI
 * to restart.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
* Serial to TCPIP bridge, serial server
*
* Polls the available serial ports until a serial client identifies itself,
* then relays its lines to the TCP/IP side of the bridge.
*/
public class jddSerialServer extends Thread implements SerialPortEventListener {

	// Global declarations
	static Enumeration portList;
	static CommPortIdentifier portId;
	static CommPortIdentifier selectedPortId;
	static InputStream inStream;
	static OutputStream outStream;
	static SerialPort serialPort;
	PrintWriter log = new PrintWriter(System.out, true);
	boolean errorInAppl = false;
	Vector serialPorts = new Vector();
	Vector serialPortNames = new Vector();
	/**
	 * Set once the device identifies itself; jddTCPIPServer reads it to decide whether to forward
	 * lines and when to stop waiting.
	 */
	static boolean clientConnected=false;

	private void setLog(String line) {
		line = line.replace('\n', ' ');
		line = line.replace('\r', ' ');
		GUI.serialProgressLabel.setText("Com ports: "+line);
		log.println("Com ports: "+line);
	}

	public void setLogStream(PrintWriter externalLog) {
		log = externalLog;
	}

	/**
	 * Keeps only serial-type ports; throws when the system reports no ports or none of them are
	 * serial, which GUI turns into a fatal error.
	 */
	public jddSerialServer() throws Exception {

		// Extract list ports
		portList = CommPortIdentifier.getPortIdentifiers();
		if (!portList.hasMoreElements()) {
			throw new Exception ("No serial ports found!, check that win32comm.dll is installed correctly.");
		}
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				serialPorts.addElement(portId);
				serialPortNames.addElement(portId.getName());
			}
		}
		if (serialPorts.isEmpty()) {
			throw new Exception ("No serial ports found!, check that win32comm.dll is installed correctly.");
		}
	}

	/**
	 * Each char is written as its low 8 bits, e.g. 'A' as byte 65; the EOL terminator follows only
	 * while a TCP client is connected.
	 */
	public void sendString(String outLine) {
		try {
			for (int i=0; i < outLine.length();i++) {
				outStream.write( (byte) outLine.charAt(i));
			}
			if (jddTCPIPServer.clientConnected) {
				outStream.write(GUI.EOL);
			}
			outStream.flush();
			setLog("Sending: "+outLine);
		} catch (Exception ex) {
			setLog("Could not send: "+outLine+" - "+ex.getMessage());
			errorHandler(ex);
		}
	}

	/**
	 * Polls once a second until the TCP side has a client or this instance is no longer the
	 * current bridge; only in the first case is the device told a remote client is present.
	 */
	private void awaitRemoteConnection() throws InterruptedException {
		do {
			Thread.sleep(1000);
		} while (!jddTCPIPServer.clientConnected && GUI.serialBridge == this);
		if (GUI.serialBridge != this) {
			return;
		}
		sendRemoteClientConnected(true);
	}

	/**
	 * The shutdown marker is checked before the connect marker, so a chunk containing both counts
	 * as a disconnect. A chunk is whatever one DATA_AVAILABLE read collected, not necessarily one
	 * whole line.
	 */
	public void elaborateIncomming(String inLine) {
		if (inLine != null) {

			if (inLine.indexOf(GUI.serverClientShutdown) != -1) {
				setLog("Serial client disconnected");
				errorHandler(new Exception("Serial client disconnected"));
				return;
			}

			if (inLine.indexOf(GUI.serverClient) != -1) {
				sendString(GUI.serverId);
				clientConnected = true;
				setLog("Serial client connected");
				return;
			}

			if (GUI.TCPIPBridge != null) {
				if (jddTCPIPServer.clientConnected) {
					setLog("Reciving: "+inLine);

					try { 
						jddTCPIPServer.sendString(inLine);
						return;
					} catch (Exception ex) {
						errorHandler(ex);
					}
				}
			}
			setLog("Unable to transmit remote server not listening: "+inLine);
		}
	}

	/**
	 * Sends serverShutdown first while the device is identified, then closes streams and port,
	 * ignoring failures so a partly opened port is still released.
	 */
	public void closePort() {
		if (clientConnected) {
			sendString(GUI.serverShutdown);
		}
		try {
			inStream.close();
			outStream.close();
		} catch (Exception ex) {} finally {
		try {
				serialPort.removeEventListener();
				serialPort.close();
		} catch (Exception ex) {}
		}
		setLog("Serial port closed");
	}

	/**
	 * Only the first error across both threads acts: it sets GUI.errorHandler, tells the TCP
	 * client the serial side is going away, then calls restartBridge, which blocks this thread on
	 * the confirm dialog.
	 */
	private void errorHandler(Exception ex) {
		if (!GUI.errorHandler) {
			clientConnected=false;
			GUI.errorHandler = true;
			if (GUI.TCPIPBridge != null) {
				if (jddTCPIPServer.clientConnected) {
					setLog("Sending command to that serial Bridge is disconnecting");
					try {
						jddTCPIPServer.sendString(GUI.serverRemoteClientShutdown);
					} catch (Exception e) {}
				}
			}
			GUI.restartBridge("COM: "+ex.getMessage());
		}
	}

	/* Look for and connect to any available port on the machine */
	CommPortIdentifier awaitClientConnection() {
		// Gives each port 2 seconds after opening for the device to send its marker through
		// serialEvent, closing it if nothing came; the scan repeats until a device answers or the
		// bridge is replaced, and the port that answered stays open.
		do {
			for (int i=0;i<serialPorts.size() && GUI.serialBridge == this;i++) {
				try {
					portId = (CommPortIdentifier) serialPorts.elementAt(i);
					setLog("Com Ports: Listening on port: "+portId.getName());
					serialPort = (SerialPort) portId.open("jddTCP-SerialBridge", 2000);

					initSerialStreams();

					Thread.sleep(2000);

					if (clientConnected) {
						break;
					}
					closePort();
				} catch (Exception ex) {
					closePort();
					setLog("Com Ports: "+portId.getName()+", "+ex.getMessage());
					try {
						Thread.sleep(2000);
					} catch (Exception e) {}
				}
			}
		} while (!clientConnected && GUI.serialBridge == this);
		return(portId);
	}
	
	public void serialEvent(SerialPortEvent event) {
		StringBuffer inputBuffer = new StringBuffer();
		int newData = 0;

		switch (event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					while  (inStream.available() > 0) {
						newData = inStream.read();
						// Carriage returns (13) are dropped, so a CR LF ending reaches
						// elaborateIncomming as just LF.
						if (13 == newData) {
							continue;
						}
						inputBuffer.append((char) newData);
					}
				} catch (IOException ex) {
					errorHandler(ex);
					return;
				}
				elaborateIncomming(new String(inputBuffer));
				break;
			// A break interrupt reaches the TCP client as a newline; sendString then appends CR LF
			// after it.
			case SerialPortEvent.BI:
				if (GUI.TCPIPBridge != null) {
					if (jddTCPIPServer.clientConnected) {
						try { 
							jddTCPIPServer.sendString("\n");
						} catch (Exception ex) {
							errorHandler(ex);
						}
						return;
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * After the device is found, serverId is sent again and the thread waits for the TCP client,
	 * then ends; later traffic is handled by the serialEvent callbacks registered in
	 * initSerialStreams.
	 */
	public void run() {
		selectedPortId = awaitClientConnection();
		if (GUI.serialBridge != this) {
			return;
		}
		setLog("Com Ports: Connection established on "+selectedPortId.getName());
		sendString(GUI.serverId);
		
		try {
			setLog("Serial port connected");
			awaitRemoteConnection();
		} catch (Exception ex) {
			errorHandler(ex);
		}
		this.stop();
	}

	public void sendRemoteClientConnected(boolean state) {
		if (state) {
			sendString(GUI.serverRemoteClient);
		} else {
			sendString(GUI.serverRemoteClientShutdown);
		}
	}
	
	/**
	 * Registers this object for data-available and break events and sets 9600 baud, 8 data bits, 1
	 * stop bit, no parity.
	 */
	void initSerialStreams() throws Exception {

		inStream = serialPort.getInputStream();
		outStream = serialPort.getOutputStream();

		serialPort.addEventListener(this);
		serialPort.notifyOnDataAvailable(true);
		serialPort.notifyOnBreakInterrupt(true);

		serialPort.setSerialPortParams(9600,
													SerialPort.DATABITS_8,
													SerialPort.STOPBITS_1,
													SerialPort.PARITY_NONE);

	}
}
