/*
 * Shows a modal About box with the title, "Version " plus the version, and the authors, and the
 * logo file as its icon.
 */
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
* About dialog for jdd programs
*
*/
public class jddAbout {

	public void showAbout(JFrame owner, String logoFile, String title, String version, String authors) {
		Object[] lines = {title, "Version "+version, authors};
		JOptionPane.showMessageDialog(owner, lines, "About", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(logoFile));
	}
}
