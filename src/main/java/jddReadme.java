/*
 * Shows a text file in a read-only, scrolling 500 by 400 dialog centred on the owner. If the file
 * can't be read, the text area shows the error instead, so the dialog still opens.
 */
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
* Text file viewer for jdd programs
*
*/
public class jddReadme {

	public void showReadme(JFrame owner, String title, String fileName) {
		JTextArea text = new JTextArea();
		text.setEditable(false);
		try {
			FileReader reader = new FileReader(fileName, StandardCharsets.UTF_8);
			text.read(reader, null);
			reader.close();
		} catch (Exception ex) {
			text.setText("Unable to read "+fileName+": "+ex.getMessage());
		}
		JDialog window = new JDialog(owner, title);
		window.getContentPane().add(new JScrollPane(text));
		window.setSize(500, 400);
		window.setLocationRelativeTo(owner);
		window.setVisible(true);
	}
}
