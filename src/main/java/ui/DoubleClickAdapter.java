package ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Runs the action when the component is double-clicked with the left button, if it is enabled.
 */
public class DoubleClickAdapter extends MouseAdapter {
	private final Action action;

	public DoubleClickAdapter(Action action) {
		this.action = action;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Exactly two clicks, so a third click in the same burst doesn't run the action again. The
		// action's command key is passed on as a button would pass it.
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && action.isEnabled()) {
			action.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED,
					(String) action.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}
}
