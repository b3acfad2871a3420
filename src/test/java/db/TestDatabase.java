package db;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Opens a database through the program's own start path (TransactionalAspect.init) with the home
 * folder set to a new temporary folder, answering the shared-or-private question with "Private".
 */
public class TestDatabase {

	public static File open() throws Exception {
		File home = Files.createTempDirectory("tova-test").toFile();
		System.setProperty("user.home", home.getPath());
		Thread answer = new Thread(() -> {
			try {
				do Thread.sleep(300); while (!clickPrivate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		answer.setDaemon(true);
		answer.start();
		TransactionalAspect.init();
		answer.interrupt();
		return home;
	}

	/** Opens the database that already stands in the given home folder, as a second start does. */
	public static void reopen(File home) {
		System.setProperty("user.home", home.getPath());
		TransactionalAspect.init();
	}

	private static Window seen;

	// A dialog is answered on the poll after the one that first saw it showing: JOptionPane resets
	// its value when its "shown" event arrives, and a click before that would be lost.
	private static boolean clickPrivate() throws Exception {
		final boolean[] clicked = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					if (w == seen) clicked[0] |= click((JDialog) w);
					seen = w;
				}
		});
		return clicked[0];
	}

	private static boolean click(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton && "Private".equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof java.awt.Container && click((java.awt.Container) child)) return true;
		}
		return false;
	}
}
