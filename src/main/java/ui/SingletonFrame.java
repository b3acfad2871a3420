package ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Opens one frame of the given class (its no-argument constructor shows it), or brings the one
 * already open to the front.
 */
@SuppressWarnings("serial")
public class SingletonFrame extends AbstractAction {
	private final Class<? extends JFrame> frameClass;
	private JFrame frame;

	public SingletonFrame(String label, Class<? extends JFrame> frameClass) {
		super(label);
		this.frameClass = frameClass;
	}

	public void actionPerformed(ActionEvent e) {
		// A disposed frame is no longer displayable, so closing it lets the next click open a new
		// one.
		if (frame != null && frame.isDisplayable()) {
			// Only the iconified bit is cleared, so a maximized frame comes back maximized.
			if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
				frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
			frame.setVisible(true);
			frame.toFront();
			return;
		}
		try {
			frame = frameClass.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			// A constructor that throws arrives wrapped, and its cause is shown. frame keeps its
			// old value, so the next click tries again.
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			new ExceptionDialog(cause, "Could not open " + getValue(NAME) + ".");
		}
	}
}
