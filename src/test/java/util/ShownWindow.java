package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Test helper: answers a window the code under test shows, as a user would. */
public class ShownWindow {

	/** Waits up to 20 s for a showing window with this title, clicks its button and returns its text. */
	public static String answer(String title, String button) throws Exception {
		final String[] text = { null };
		final Window[] seen = { null };
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
					AbstractButton b = w.isShowing() && title.equals(t) ? find(w, button) : null;
					// answered on the second sight: JOptionPane resets its value when shown
					if (b != null && w != seen[0]) {
						seen[0] = w;
						return;
					}
					if (b != null) {
						text[0] = text(w);
						b.doClick();
						return;
					}
				}
			});
			if (text[0] != null)
				return text[0];
		}
		throw new AssertionError("No window '" + title + "' with a button '" + button + "'");
	}

	/** The texts of the labels and text components in c, one a line. */
	public static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null)
				sb.append(((JLabel) child).getText()).append('\n');
			else if (child instanceof JTextComponent)
				sb.append(((JTextComponent) child).getText()).append('\n');
			if (child instanceof Container)
				sb.append(text((Container) child));
		}
		return sb.toString();
	}

	private static AbstractButton find(Container c, String button) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (button.equals(b.getText()) && b.isShowing())
				return b;
		return null;
	}

	/** Every component of that type in c, at any depth. */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}
}
