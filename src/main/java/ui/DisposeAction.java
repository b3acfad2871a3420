package ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the given window, e.g. for a Cancel button.
 */
@SuppressWarnings("serial")
public class DisposeAction extends AbstractAction {
	private final Window window;

	public DisposeAction(Window window, String label) {
		super(label);
		this.window = window;
	}

	/**
	 * Disposing, not hiding, makes the window undisplayable, which SingletonFrame checks before
	 * opening a new frame.
	 */
	public void actionPerformed(ActionEvent e) {
		window.dispose();
	}
}
