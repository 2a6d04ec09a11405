/*
 * Builds a small Swing window that starts, stops and restarts a bridge relaying text lines between
 * a serial port and a single TCP client. main creates the frame, panel and status label, then
 * constructs a GUI instance, which loads settings, builds the menu and calls bridgeRunning(true)
 * to open the log and start one jddTCPIPServer thread and one jddSerialServer thread. The two
 * server classes read static fields here directly: the current bridge instances, the status
 * labels, the log writer, the marker strings and the errorHandler flag. That flag lets only the
 * first failure reach restartBridge, and the Start and Stop items route through interfaceHandler
 * back into bridgeRunning.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;

import javax.swing.DebugGraphics;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
* Serial to TCPIP bridge, demo application
*/
public class GUI {
	public static jddSettings resource;
	static String settingsFile="resources/settings.jdd";
	static String logFile="jddTCPIPSerialBridge.log";

	/**
	 * Single-character protocol markers that the servers write to, or search for in, lines on
	 * either link; serverClient and serverClientShutdown are matched with indexOf anywhere in a
	 * line, so a data line containing one is taken as a command.
	 */
	static String serverId = ""+(char)172; // ¬
	static String serverShutdown = ""+(char)189; // ½
	static String serverClient = ""+(char)188; //¼
	static String serverClientShutdown = ""+(char)161; //¡
	static String serverRemoteClient = ""+(char)171; // «
	static String serverRemoteClientShutdown = ""+(char)187; // »
	/**
	 * Appended by jddSerialServer.sendString after each line sent to the serial device, but only
	 * while a TCP client is connected.
	 */
	static char EOL = '|';
	/**
	 * Current bridge threads; each server thread compares these with itself to notice that it has
	 * been replaced or stopped, and then leaves its wait loops.
	 */
	static jddTCPIPServer TCPIPBridge=null;
	static jddSerialServer serialBridge=null;

	static JFrame mainFrame;
	public static int WIDTH = 400;
	public static int HEIGHT = 100;
	public static String TITLE="JDD TCP/IP-Serial Bridge-DEMO";
	static JPanel mainPanel;
	static JLabel TCPIPprogressLabel=null;
	static JLabel serialProgressLabel=null;

	static jddLog logger = new jddLog();
	static PrintWriter logWriter=null;
	/**
	 * Set by the first failure handled (or by Stop) so later errors from either thread don't open
	 * a second restart dialog; cleared again when the bridge starts or restarts.
	 */
	static boolean errorHandler = false;

	static jddAbout aboutWin;
	static jddReadme readmeWin;
	JMenuBar menuBar = new JMenuBar();
	JMenu file = new JMenu("File");
	JMenuItem fileAbout = new JMenuItem("About");
	static JMenuItem fileStart = new JMenuItem("Start");
	static JMenuItem fileStop = new JMenuItem("Stop");
	JMenuItem fileExit = new JMenuItem("Exit");
	JMenuItem menuItem;
    static JMenuItem log = new JMenuItem("View Last Log");

	/**
	 * The fallback writer is assigned before the warning because showWarningMessage itself writes
	 * to logWriter; autoflush keeps console output current.
	 */
	static void initLog() {
		try {
			logWriter = logger.getWriter(logFile);
		} catch (Exception ex) {
			logWriter = new PrintWriter(System.out, true);
			showWarningMessage("Log could not be initiated: "+ex.getMessage());
		}
	}
	
	static void startTCPIPBridge() {
		try {
			TCPIPBridge = new jddTCPIPServer();
			TCPIPBridge.setLogStream(logWriter);
			TCPIPBridge.start();
		} catch (Exception ex) {
			showErrorMessage(ex.toString());
		}
	}

	static void startSerialBridge() {
		try {
			serialBridge = new jddSerialServer();
			serialBridge.setLogStream(logWriter);
		} catch (Exception ex) {
			showErrorMessage(ex.toString());
		}
		// Reached with a constructed serialBridge only, since showErrorMessage ends the process
		// when construction throws.
		serialBridge.start();
	}

	static void setLog(String line) {
		logWriter.println(line);
	}
	
	/**
	 * With true it clears the error flag, reopens the log, starts the TCP server, adds a serial
	 * status label and starts the serial server, then enables only Stop. With false it first sets
	 * errorHandler so the server threads don't trigger a restart while being shut down, closes
	 * both servers and the log, and re-enables Start and the log viewer.
	 */
	public static void bridgeRunning(boolean state) {
		if (state) {
			
			errorHandler=false;

			initLog();

			TCPIPprogressLabel.setText("Program initiated, standby initiating bridge");

			startTCPIPBridge();

			// The serial label must exist before the serial thread starts, because
			// jddSerialServer.setLog writes to it; it is removed again on stop, so each start adds
			// a fresh one.
			serialProgressLabel = new JLabel("Com Port:Intialising listener.");
			mainPanel.add(serialProgressLabel, BorderLayout.SOUTH);

			
			startSerialBridge();

			fileStart.setEnabled(false);
			fileStop.setEnabled(true);
            // Log viewing is only offered after Stop, once logWriter has been closed.
            log.setEnabled(false);

		} else {

			errorHandler=true;
			mainPanel.remove(serialProgressLabel);
			if (TCPIPBridge != null) {
				TCPIPBridge.closePort();
				TCPIPBridge.closeServerSocket();
				TCPIPBridge.clientConnected=false;
				// Nulling the field makes the thread's GUI.TCPIPBridge == this checks fail, so its
				// wait loops return.
				TCPIPBridge = null;
			}
			if (serialBridge != null) {
				serialBridge.closePort();
				serialBridge.clientConnected=false;
				serialBridge = null;
			}
			// Reopened by initLog on the next start.
			logWriter.close();

			fileStart.setEnabled(true);
			fileStop.setEnabled(false);
            log.setEnabled(true);

			TCPIPprogressLabel.setText("Bridge stoped");
		}
	}

	/**
	 * Depends on main having already created mainFrame and TCPIPprogressLabel; a settings load
	 * failure ends the program through showErrorMessage.
	 */
	public GUI() {
	   	DebugGraphics.setFlashTime(30);
		TCPIPprogressLabel.setText("Loading program resources...");
		resource = new jddSettings();
		try {
			resource.loadProperties(settingsFile);
		} catch (Exception ex) {
			showErrorMessage("Failed to load resources, please contact examplesoft: "+ex.getMessage());
		}

		TCPIPprogressLabel.setText("Adding menu bar...");

		//menu bar
		aboutWin = new jddAbout();
		readmeWin = new jddReadme();
		constructMenuBar();
		mainFrame.getContentPane().add(menuBar,BorderLayout.NORTH);

		// The bridge starts at launch, which is why constructMenuBar leaves Start disabled.
		bridgeRunning(true);

	}
	
	/**
	 * Used on window close and Exit: closes both servers and the log without the dialog or menu
	 * updates of bridgeRunning(false).
	 */
	static void cleanup() {
		if (TCPIPBridge != null) {
			TCPIPBridge.closePort();
			TCPIPBridge.closeServerSocket();
			TCPIPBridge= null;
		}
		if (serialBridge != null) {
			serialBridge.closePort();
			serialBridge= null;
		}
		logWriter.close();
	}

	/**
	 * Logs the message, shows it in a modal dialog and leaves it in the status label.
	 */
	static void showWarningMessage(String message) {
		setLog("User Warning Message: "+message);
		JOptionPane.showMessageDialog(mainFrame, message, "Warning", JOptionPane.WARNING_MESSAGE);
		TCPIPprogressLabel.setText(message);
	}
	
	/**
	 * The frame, panel and label are built before new GUI() because the constructor and
	 * bridgeRunning write to them at once; the wait cursor covers settings loading and bridge
	 * start.
	 */
	public static void main(String[] args) {
		mainFrame = new JFrame(TITLE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cleanup();
				System.exit(0);
			}
		});

		// setting up dialog
		JOptionPane.setRootFrame(mainFrame);
		// Anonymous panel overriding getInsets to give a fixed 10-pixel margin on every side.
		mainPanel = new JPanel() {
          public Insets getInsets() {
            return new Insets(10, 10, 10, 10);
          }
        };
        
        mainPanel.setLayout(new BorderLayout());
		mainFrame.getContentPane().add(mainPanel,BorderLayout.CENTER);
		Dimension d = new Dimension(WIDTH,20);
		TCPIPprogressLabel = new JLabel("Loading program components, please wait...");
		TCPIPprogressLabel.setMaximumSize(d);
		TCPIPprogressLabel.setPreferredSize(d);
		mainPanel.add(TCPIPprogressLabel,BorderLayout.CENTER);

		ImageIcon iconWindow = new ImageIcon("resources/jdd_ico.gif");
		mainFrame.setIconImage(iconWindow.getImage());

		// start setting the app up
		mainFrame.setSize(WIDTH, HEIGHT);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Places the window at the bottom-right of the screen; at 400x100 on a 1920x1080 screen it
		// lands at x 1520, y 950, 30 pixels above the bottom edge.
		mainFrame.setLocation(screenSize.width - WIDTH, screenSize.height - HEIGHT-30);
		mainFrame.show();

		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		new GUI();

		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// lay out the components
		mainFrame.validate();
	}

	/**
	 * Called by either server's errorHandler: tears down the serial side, then the TCP side, and
	 * asks whether to restart. OK clears errorHandler and starts new servers; Cancel goes through
	 * bridgeRunning(false). Unlike bridgeRunning(true), a restart reuses the open log and the
	 * existing serial label.
	 */
	static void restartBridge(String reason) {
					
		if (serialBridge != null) {
			serialBridge.closePort();
			serialBridge.clientConnected=false;
			serialBridge = null;
		}

		if (TCPIPBridge != null) {
			TCPIPBridge.closePort();
			TCPIPBridge.closeServerSocket();
			TCPIPBridge.clientConnected=false;
			TCPIPBridge = null;
		}

		int result = JOptionPane.showConfirmDialog(mainFrame,new JLabel("Bridge is down: "+reason+", restart it?"),"TCP-IP bridge down",JOptionPane.OK_CANCEL_OPTION);
			
		if (result == JOptionPane.OK_OPTION) {
			errorHandler=false;
			startSerialBridge();
			startTCPIPBridge();
		} else {
			bridgeRunning(false);
		}
			
	}

	/**
	 * Start and Stop share interfaceHandler instances, which tell the two items apart by action
	 * command.
	 */
	void constructMenuBar() {
		menuBar.add(file);
		file.setMnemonic('F');

		// File menu
		menuItem = file.add(fileAbout);
		menuItem.setMnemonic('A');
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aboutWin.showAbout(mainFrame, "resources/jdd_logo.gif", TITLE, "1.1", "Alex Sample & Jordan Example");			
			}
		});
		file.addSeparator();

		file.add(fileStart);
		fileStart.setMnemonic('S');
		fileStart.addActionListener(new interfaceHandler());
		// Disabled because the constructor starts the bridge right after building the menu.
		fileStart.setEnabled(false);

		file.add(fileStop);
		fileStop.addActionListener(new interfaceHandler());

		file.addSeparator();
		file.add(fileExit);
		fileExit.setMnemonic('E');
		fileExit.addActionListener(new ActionListener() {            public void actionPerformed(ActionEvent e) {
				cleanup();
				System.exit(0);
			}
		});

		JMenu help = new JMenu("?");
		help.setMnemonic('?');
		menuBar.add(help);

        log.setMnemonic('L');
        log.addActionListener(new ActionListener() {            public void actionPerformed(ActionEvent e) {
                readmeWin.showReadme(mainFrame,TITLE+": Log",logFile);
            }
        });
        help.add(log);
        help.addSeparator();

        JMenuItem information = new JMenuItem("Information");
        information.setMnemonic('I');
        information.addActionListener(new ActionListener() {            public void actionPerformed(ActionEvent e) {
                readmeWin.showReadme(mainFrame,TITLE+": Readme","readme.txt");
            }
        });
        help.add(information);

	}

	/**
	 * Ends the process once the dialog is dismissed, so every caller's failure is fatal.
	 */
	static void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(mainFrame, message, "Critical Error", JOptionPane.WARNING_MESSAGE);
		System.exit(0);
	}

    	/**
    	 * Non-static inner class, so it is created through a GUI instance, as constructMenuBar
    	 * does.
    	 */
    	public class interfaceHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			
			String cmd = e.getActionCommand();
			
			// Start
			if (cmd.equals(fileStart.getActionCommand())) {
				bridgeRunning(true);
			}

			// Stop
			if (cmd.equals(fileStop.getActionCommand())) {
				bridgeRunning(false);
			}

			
		}
	}
	

}
