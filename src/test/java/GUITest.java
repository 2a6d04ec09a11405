/*
 * Drives the whole bridge from outside. startBridge links a socat pty pair, opens one end as the
 * serial client, and passes the other end to GUI.main through javax.comm.ports. Each read waits at
 * most 100 ms, and the loops around the reads give up after 20 s, so a missing reply fails an
 * assertion instead of hanging. Swing actions run on the event thread, and dialogs are found by
 * title among the showing windows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
* Runs the bridge through GUI.main, with a socat pty pair as the serial device:
* the test is the serial client on one end and the TCP client on port 1234.
* Each test goes on from the state the one before it leaves.
*/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GUITest {

	static Process socat;
	static com.fazecast.jSerialComm.SerialPort serialPort;
	static InputStream serialIn;
	static OutputStream serialOut;
	static Socket tcp;
	static InputStream tcpIn;
	static OutputStream tcpOut;

	@BeforeAll
	static void startBridge() throws Exception {
		File bridgeEnd = new File("target/ttyBridge").getAbsoluteFile();
		File clientEnd = new File("target/ttyClient").getAbsoluteFile();
		// raw,echo=0 makes each pty pass bytes unchanged and not echo them back, so a read on one
		// end sees only what the other end wrote.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link="+bridgeEnd, "pty,raw,echo=0,link="+clientEnd).inheritIO().start();
		// socat starts asynchronously, so opening the ports before both links exist would fail.
		waitFor(() -> bridgeEnd.exists() && clientEnd.exists(), "socat pty pair");
		serialPort = com.fazecast.jSerialComm.SerialPort.getCommPort(clientEnd.getPath());
		assertTrue(serialPort.openPort(), "serial client end opened");
		// Semi-blocking with 100 ms: a read returns as soon as any bytes arrive, or after about
		// 100 ms, so the polling loops can check their deadlines.
		serialPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		serialIn = serialPort.getInputStream();
		serialOut = serialPort.getOutputStream();

		// CommPortIdentifier.getPortIdentifiers lists only the paths in this property, so it must
		// be set before GUI.main; the bridge then sees the bridge end and not the host's real
		// ports.
		System.setProperty("javax.comm.ports", bridgeEnd.getPath());
		GUI.main(new String[0]);
	}

	@AfterAll
	static void stopSocat() {
		serialPort.closePort();
		socat.destroy();
	}

	static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for "+what);
			Thread.sleep(100);
		}
	}

	// appends what one read brings, each byte as one character; a read timeout brings nothing
	static void read(InputStream in, StringBuffer got) throws Exception {
		// ISO_8859_1 maps each byte from 0 to 255 to the char with the same code, matching send,
		// so non-ASCII bytes survive the round trip.
		byte[] buffer = new byte[256];
		try {
			int n = in.read(buffer);
			// -1 means the peer closed the stream, which fails at once instead of looping until
			// the deadline.
			assertTrue(n >= 0, "stream ended, got: "+got);
			got.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
		} catch (InterruptedIOException timeout) {}
	}

	static String readUntil(InputStream in, String expected) throws Exception {
		StringBuffer got = new StringBuffer();
		long end = System.currentTimeMillis() + 20000;
		// got collects across reads, so a match split over two reads is still found. Bytes after
		// the match from the same read are returned too, and a later call won't see them.
		while (got.indexOf(expected) == -1) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for "+expected+", got: "+got);
			read(in, got);
		}
		return got.toString();
	}

	static void send(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	// the serial client identifies itself until the bridge answers
	static void identifySerialClient() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		StringBuffer got = new StringBuffer();
		// The identification is sent again on every pass, about every 100 ms, until a reply
		// holding serverId comes back.
		while (got.indexOf(GUI.serverId) == -1) {
			assertTrue(System.currentTimeMillis() < end, "no serial handshake, got: "+got);
			send(serialOut, GUI.serverClient);
			read(serialIn, got);
		}
	}

	// both clients identify themselves and get the bridge's handshake
	static void connectClients() throws Exception {
		identifySerialClient();
		tcp = new Socket("localhost", 1234);
		// The timeout makes a TCP read throw SocketTimeoutException, an InterruptedIOException
		// that read swallows, so readUntil can check its deadline.
		tcp.setSoTimeout(100);
		tcpIn = tcp.getInputStream();
		tcpOut = tcp.getOutputStream();
		// Once both clients are in, each gets serverRemoteClient: the TCP end followed by CRLF,
		// the serial end followed by GUI.EOL.
		readUntil(tcpIn, GUI.serverRemoteClient+"\r\n");
		readUntil(serialIn, GUI.serverRemoteClient+GUI.EOL);
	}

	static void click(AbstractButton button) {
		// invokeLater, not invokeAndWait: a click that opens a modal dialog would block until the
		// dialog closes, and the test has to find and answer that dialog itself.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	static JMenuItem menuItem(String text) {
		JMenuBar bar = (JMenuBar) find(GUI.mainFrame.getContentPane(), JMenuBar.class::isInstance);
		for (int i = 0; i < bar.getMenuCount(); i++) {
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = bar.getMenu(i).getItem(j);
				// getItem gives null for entries that are not menu items, such as separators.
				if (item != null && text.equals(item.getText())) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item "+text);
	}

	static Component find(Component component, Predicate<Component> wanted) {
		if (wanted.test(component)) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				Component found = find(child, wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static JDialog dialog(String title) throws Exception {
		// A one-element array holds the result, because the lambda may only capture effectively
		// final locals.
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// isShowing skips dialogs that are already disposed but still listed by
				// getWindows.
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					found[0] = (JDialog) window;
				}
			}
			return found[0] != null;
		}, "dialog "+title);
		return found[0];
	}

	static String windowText(String title) throws Exception {
		JDialog window = dialog(title);
		String text = ((JTextArea) find(window, JTextArea.class::isInstance)).getText();
		SwingUtilities.invokeAndWait(() -> window.dispose());
		return text;
	}

	static void pressButton(JDialog dialog, String key) throws Exception {
		// The look and feel's label for the button, so OK or Cancel is found in any locale.
		String text = UIManager.getString(key);
		AbstractButton button = (AbstractButton) find(dialog, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(() -> button.doClick());
		waitFor(() -> !dialog.isShowing(), "dialog closed");
	}

	@Test
	@Order(1)
	void handshakeAndRelay() throws Exception {
		// Right after GUI.main the bridge is running: Stop is enabled and Start is not.
		assertTrue(GUI.fileStop.isEnabled() && !GUI.fileStart.isEnabled());
		connectClients();

		send(tcpOut, "hello robot\r\n");
		readUntil(serialIn, "hello robot"+GUI.EOL);

		// the serial client's CR is dropped
		send(serialOut, "ping\r");
		readUntil(tcpIn, "ping\r\n");
	}

	@Test
	@Order(2)
	void windowsShowTheirContent() throws Exception {
		click(menuItem("About"));
		JDialog about = dialog("About");
		JOptionPane pane = (JOptionPane) find(about, JOptionPane.class::isInstance);
		// A width of 64 shows that the logo file was loaded; an image that could not be loaded
		// reports a width of -1.
		assertEquals(64, pane.getIcon().getIconWidth());
		// The message is the Object[] built by jddAbout: the title, "Version " plus the version,
		// and the authors.
		String lines = Arrays.asList((Object[]) pane.getMessage()).toString();
		assertTrue(lines.contains(GUI.TITLE) && lines.contains("1.1"), lines);
		pressButton(about, "OptionPane.okButtonText");

		click(menuItem("Information"));
		assertTrue(windowText(GUI.TITLE+": Readme").contains("1234"));

		// View Last Log is for a stopped bridge: File > Stop first
		assertTrue(!GUI.log.isEnabled());
		click(GUI.fileStop);
		// Stop sends serverShutdown to both clients; the TCP socket is closed before the serial
		// copy is awaited.
		readUntil(tcpIn, GUI.serverShutdown);
		tcp.close();
		readUntil(serialIn, GUI.serverShutdown);
		waitFor(() -> GUI.log.isEnabled() && "Bridge stoped".equals(GUI.TCPIPprogressLabel.getText()), "bridge stopped");

		click(GUI.log);
		assertTrue(windowText(GUI.TITLE+": Log").contains("TCP-IP: Server is listening on port: 1234"));
	}

	@Test
	@Order(3)
	void startAfterStopTakesNewClients() throws Exception {
		click(GUI.fileStart);
		waitFor(() -> !GUI.fileStart.isEnabled() && GUI.fileStop.isEnabled(), "bridge started");

		// stopped before the TCP client comes, the serial server's waiting thread ends
		identifySerialClient();
		// Stop is pressed only after the serial server reports its client, so it is the wait for
		// the TCP side that gets ended.
		waitFor(() -> "Com ports: Serial port connected".equals(GUI.serialProgressLabel.getText()), "serial server waiting");
		// Captured before Stop, so the liveness check follows this thread even if the next Start
		// reassigns the field.
		Thread serialWait = GUI.serialBridge;
		click(GUI.fileStop);
		readUntil(serialIn, GUI.serverShutdown);
		waitFor(() -> !serialWait.isAlive(), "serial thread ended");

		// a log that can't be written: a warning, then the bridge logs to the console
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		String logFile = GUI.logFile;
		// A directory name: opening it as a file for writing fails, which brings up the warning.
		GUI.logFile = "target";
		click(GUI.fileStart);
		pressButton(dialog("Warning"), "OptionPane.okButtonText");
		// Restored only after the warning is dismissed, so the console copy of the message is
		// captured.
		GUI.logFile = logFile;
		System.setOut(out);
		assertTrue(console.toString().contains("User Warning Message: Log could not be initiated"));
		waitFor(() -> !GUI.fileStart.isEnabled() && GUI.fileStop.isEnabled(), "bridge started");

		// stopped before a serial client comes, the polling and the TCP server's waiting threads end
		tcp = new Socket("localhost", 1234);
		// Stop has to come after the accept, while the bridge still waits for a serial client.
		waitFor(() -> jddTCPIPServer.clientConnected, "TCP client accepted");
		Thread pollWait = GUI.serialBridge;
		Thread tcpWait = GUI.TCPIPBridge;
		click(GUI.fileStop);
		waitFor(() -> !pollWait.isAlive() && !tcpWait.isAlive(), "waiting threads ended");
		tcp.close();

		click(GUI.fileStart);
		waitFor(() -> !GUI.fileStart.isEnabled() && GUI.fileStop.isEnabled(), "bridge started");
		connectClients();
	}

	@Test
	@Order(4)
	void clientShutdownAsksToRestart() throws Exception {
		send(tcpOut, GUI.serverClientShutdown+"\r\n");
		// The serial client is told about the remote client's shutdown as well as its own.
		assertTrue(readUntil(serialIn, GUI.serverShutdown).contains(GUI.serverRemoteClientShutdown));
		tcp.close();
		// OK here restarts the bridge, which the connectClients call below relies on.
		pressButton(dialog("TCP-IP bridge down"), "OptionPane.okButtonText");

		// the restarted bridge takes new clients and their shutdown
		connectClients();
		send(tcpOut, "again\r\n");
		readUntil(serialIn, "again"+GUI.EOL);

		// a TCP client that drops without ¡ is shut down the same way
		tcp.close();
		assertTrue(readUntil(serialIn, GUI.serverShutdown).contains(GUI.serverRemoteClientShutdown));
		pressButton(dialog("TCP-IP bridge down"), "OptionPane.okButtonText");
		connectClients();
		send(serialOut, GUI.serverClientShutdown);
		assertTrue(readUntil(tcpIn, GUI.serverShutdown).contains(GUI.serverRemoteClientShutdown));
		tcp.close();
		// Cancel leaves the bridge stopped, so port 1234 refuses connections.
		pressButton(dialog("TCP-IP bridge down"), "OptionPane.cancelButtonText");

		waitFor(() -> GUI.fileStart.isEnabled() && "Bridge stoped".equals(GUI.TCPIPprogressLabel.getText()), "bridge stopped");
		assertThrows(ConnectException.class, () -> new Socket("localhost", 1234));
	}
}
