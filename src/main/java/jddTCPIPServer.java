/*
 * Runs the TCP side of the bridge as a thread: it listens on port 1234, accepts one client, waits
 * until the serial device has identified itself, announces that with serverRemoteClient and then
 * relays each client line to the serial side. Lines from the serial side reach the client through
 * the static sendString, which jddSerialServer calls directly, with CR LF appended. The client
 * socket, output stream, log and clientConnected flag are static and shared with the serial server
 * and GUI. Errors go through errorHandler, which warns the serial device and asks GUI to restart.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Serial to TCPIP bridge, TCP/IP server side
*
*/
public class jddTCPIPServer extends Thread {

	ServerSocket TCPIPServer = null;
	static boolean clientConnected = false;
	int defaultPort = 1234;
    int localPort;
	static Socket TCPIPClient=null;
	BufferedReader inStream;
	static DataOutputStream outStream;
	static PrintWriter log = new PrintWriter(System.out, true);

	private void awaitSerialConnection() throws Exception {
		do {
			Thread.sleep(1000);
		} while (!jddSerialServer.clientConnected && GUI.TCPIPBridge == this);
	}
	
	static void setLog(String line) {
		line = line.replace('\n', ' ');
        line = line.replace('\r', ' ');
		GUI.TCPIPprogressLabel.setText("TCP-IP: "+line);
		log.println("TCP-IP: "+line);
	}

	public void setLogStream(PrintWriter log) {
		jddTCPIPServer.log = log;
	}
	
	public jddTCPIPServer() throws IOException {
		// Binding happens here, so a port already in use fails at construction and GUI treats it
		// as fatal.
		TCPIPServer = new ServerSocket(defaultPort);
		localPort = TCPIPServer.getLocalPort();
	}

    /**
     * Reads until the serial device disconnects; a null from readLine means the client closed its
     * end, which becomes an exception for run to pass to errorHandler.
     */
    private void communicate() throws Exception {

		setLog("Connected to com port");
		do {
			String inLine = inStream.readLine();
			if (inLine == null) {
				throw new Exception("Client disconnected");
			}
			elaborateIncomming(inLine);
		} while (jddSerialServer.clientConnected);

	}

	public void closeServerSocket() {
		try {
			TCPIPServer.close();
			TCPIPServer = null;
			setLog("Server socket closed");
		} catch (Exception ex) {}
	}

	/**
	 * Each char goes out as its low byte, then CR LF; for example "ok" is sent as 111 107 13 10.
	 */
	static void sendString(String outLine) throws IOException {
		setLog("Sending: "+outLine);
		for (int i=0; i < outLine.length();i++) {
			outStream.write( (byte) outLine.charAt(i));
		}
		outStream.write(13);
		outStream.write(10);
		outStream.flush();
	}

	private void initTCPIPStream() throws IOException {
	
		// ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, matching the byte-per-char writes
		// here and on the serial side.
		inStream = new BufferedReader(new InputStreamReader(TCPIPClient.getInputStream(), "ISO-8859-1"));
		outStream = new DataOutputStream(TCPIPClient.getOutputStream());

	}
	
	/**
	 * An identification marker from the TCP client is logged and dropped; other lines reach the
	 * serial device only once it has identified itself.
	 */
	void elaborateIncomming(String inLine) {
		if (inLine != null) {

			if (inLine.indexOf(GUI.serverClientShutdown) != -1) {
				setLog("client shutdown");
				errorHandler (new Exception("Client shutdown"));
				return;
			}			
			
			if (inLine.indexOf(GUI.serverClient) != -1) {
				setLog("server cliente id cmd");
				return;
			}			

			if (GUI.serialBridge != null) {
				if (jddSerialServer.clientConnected) {
					setLog("Recieving: "+inLine);
					GUI.serialBridge.sendString(inLine);
					return;
				}
			}
			setLog("Unable to transmit: "+inLine);
		}
	}

	public void closePort() {
		if (clientConnected) {
			try {
				sendString(GUI.serverShutdown);
			} catch (Exception ex) {}
		}
		try {
			inStream.close();
			outStream.close();
		} catch (Exception ex) {}
		try {
			TCPIPClient.close();
			TCPIPClient = null;
		} catch (Exception ex) {}
		clientConnected=false;
		setLog("Cliente connection closed");
	}

	/**
	 * Same single-shot rule as the serial side: the first error sets GUI.errorHandler, warns the
	 * serial device, then calls restartBridge on this thread.
	 */
	private void errorHandler(Exception ex) {
		if (!GUI.errorHandler) {
			GUI.errorHandler = true;
			if (GUI.serialBridge != null) {
				if (jddSerialServer.clientConnected) {
					setLog("Sending command to that TCP-IP Bridge is disconnecting");
					GUI.serialBridge.sendString(GUI.serverRemoteClientShutdown);
				}
			}
			clientConnected = false;
			GUI.restartBridge("TCP-IP: "+ex.getMessage());
		}
	}

    private void echo() throws IOException {
		setLog("Entering echo state");
		do {
			String inLine = inStream.readLine();
			setLog("Ecco text: "+inLine);
			for (int i=0; i < inLine.length();i++) {
				outStream.write( (byte) inLine.charAt(i));
			}
			outStream.write(13);
			outStream.write(10);
			outStream.flush();
		} while (TCPIPClient != null);
	}

	/**
	 * Accepts a single client per instance; a restart builds a new instance and server socket. If
	 * the serial device is already connected it waits 500 ms instead of polling.
	 */
	public void run() {
		setLog("Server is listening on port: "+localPort);
		try {

			TCPIPClient = TCPIPServer.accept();

			setLog("Incoming request from: "+getCliente());

			initTCPIPStream();
			clientConnected = true;

			setLog("Connection established to: "+getCliente());
			if (!jddSerialServer.clientConnected) {
				awaitSerialConnection();
			} else {
				Thread.sleep(500);
			}
			// Leaves without announcing if GUI has since replaced or stopped this bridge.
			if (GUI.TCPIPBridge != this) {
				return;
			}

			sendRemoteClientConnected(true);		

			communicate();

			setLog("Session ended");
			clientConnected = false;
		} catch (Exception ex) {
			errorHandler(ex);
		}
	}

	public void sendRemoteClientConnected(boolean state) {
		try {
			if (state) {
				sendString(GUI.serverRemoteClient);
			} else {
				sendString(GUI.serverRemoteClientShutdown);
			}
		} catch (Exception ex) {
			errorHandler(ex);
		}
	}

	/**
	 * Formats the peer as host:port, or returns the exception message if the lookup fails.
	 */
	public String getCliente() {
		String host = "";
		try {

			InetAddress destAddress = TCPIPClient.getInetAddress();

			host = host + destAddress.getHostName();
			host = host + ":" + TCPIPClient.getPort();

		} catch (Exception ex) {
			host = host + ex.getMessage();
		}
		return(host);
	}
}
