package ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user, on the first start after an update was installed, which version is now
 * installed.
 */
public class NewUpdate {
	public NewUpdate(final JFrame parent) {
		String version;
		try {
			// A missing bundle or key gives the message without a version.
			version = ResourceBundle.getBundle("updates").getString("InstalledVersion");
		} catch (MissingResourceException e) {
			version = null;
		}
		final String message = version == null
			? "The update was installed."
			: "The program was updated to version " + version + ".";
		// Deferred to the event thread, so the constructor returns without waiting on the modal
		// dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, message, "Update Installed",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
}
