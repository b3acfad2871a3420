/*
 * Shows a frame for one subject that offers a visual and an auditory test, each button opening a
 * TestEntryFrame with this frame, the subject and the chosen type, plus a Cancel button that
 * disposes it.
 */
package ui;

import data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * First step of a new session: choose a visual or an auditory test. TestEntryFrame hides this
 * frame, shows it again on Back and disposes it on Cancel.
 */
@SuppressWarnings("serial")
public class NewSessionFrame extends JFrame {
	private final SubjectInfo subject;

	public NewSessionFrame(SubjectInfo subject) {
		super("New Session");
		this.subject = subject;
		// Closing the window frees it just as Cancel does.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JLabel label = new JLabel("Which test should the subject take?", JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		add(label, BorderLayout.NORTH);

		JPanel tests = new JPanel();
		tests.add(new JButton(new TestTypeAction("Visual", true)));
		tests.add(new JButton(new TestTypeAction("Auditory", false)));
		add(tests, BorderLayout.CENTER);

		JPanel bottom = new JPanel();
		bottom.add(new JButton(new DisposeAction(this, "Cancel")));
		add(bottom, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		// The constructor shows the frame itself, so callers only construct it.
		setVisible(true);
	}

	class TestTypeAction extends AbstractAction {
		private final boolean isVisual;

		TestTypeAction(String label, boolean isVisual) {
			super(label);
			this.isVisual = isVisual;
		}

		public void actionPerformed(ActionEvent e) {
			// Each click builds a new TestEntryFrame; this frame is not closed here.
			new TestEntryFrame(NewSessionFrame.this, subject, isVisual);
		}
	}
}
