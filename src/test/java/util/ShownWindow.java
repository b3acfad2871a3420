package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Test helper: answers a window the code under test shows, as a user would, and finds its parts. */
public class ShownWindow {

	/**
	 * Waits up to 20 s for a showing window with this title (any option dialog when it is null) that
	 * has the button, types the input (when not null) into its text field and clicks the button, or
	 * closes the window when the button is null. Returns "title: " and the option pane's message or
	 * else the window's text.
	 */
	public static String answer(String title, String button, String input) throws Exception {
		final String[] text = { null };
		final Window[] seen = { null };
		// Polls every 100 ms for 20 s. Each look runs on the event thread, where Swing state
		// belongs.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Only dialogs and frames have titles. Any other window can match only when
					// title is null and it holds an option pane.
					String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
					JOptionPane pane = find(w, JOptionPane.class, null);
					AbstractButton b = w.isShowing() && (title == null ? pane != null : title.equals(t))
							? find(w, AbstractButton.class, button) : null;
					if (b == null || !b.isShowing())
						continue;
					// answered on the second sight: JOptionPane resets its value when shown
					if (w != seen[0]) {
						seen[0] = w;
						return;
					}
					text[0] = t + ": " + (pane != null ? pane.getMessage() : text(w));
					if (input != null)
						find(w, JTextField.class, null).setText(input);
					if (button == null)
						w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
					else
						b.doClick();
					return;
				}
			});
			if (text[0] != null)
				return text[0];
		}
		throw new AssertionError("No window '" + title + "' with a button '" + button + "'");
	}

	/**
	 * Runs the action on the event thread, answers each option dialog it shows with the next button
	 * (null closes it), waits for the action and returns "title: message" of each dialog.
	 */
	public static List<String> answer(Runnable action, String... buttons) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		// invokeLater rather than invokeAndWait, because a modal dialog would block the caller
		// until answered.
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		List<String> texts = new ArrayList<String>();
		// Dialogs are answered in the order they appear. A null title matches any option dialog.
		for (String button : buttons)
			texts.add(answer(null, button, null));
		if (!done.await(20, TimeUnit.SECONDS))
			throw new AssertionError("action not finished");
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
		// Flushes events the action queued before returning.
		SwingUtilities.invokeAndWait(() -> { });
		return texts;
	}

	/** The texts of the labels and text components in c, one a line. */
	public static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents()) {
			// Labels with null text are skipped. A text component adds a line even when empty.
			if (child instanceof JLabel && ((JLabel) child).getText() != null)
				sb.append(((JLabel) child).getText()).append('\n');
			else if (child instanceof JTextComponent)
				sb.append(((JTextComponent) child).getText()).append('\n');
			if (child instanceof Container)
				sb.append(text((Container) child));
		}
		return sb.toString();
	}

	/**
	 * The first component of that type in c: with null text any, else the button of that text or the
	 * component that the label of that text stands for; null when there is none.
	 */
	public static <T> T find(Container c, Class<T> type, String text) {
		// Type matches come first, and text is compared on buttons only. Labels are consulted only
		// when no such match exists.
		for (T t : all(c, type))
			if (text == null || t instanceof AbstractButton && text.equals(((AbstractButton) t).getText()))
				return t;
		for (JLabel l : all(c, JLabel.class))
			if (text != null && text.equals(l.getText()) && type.isInstance(l.getLabelFor()))
				return type.cast(l.getLabelFor());
		return null;
	}

	/** Every component of that type in c, at any depth. */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first in component order, so a parent comes before its children.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}
}
