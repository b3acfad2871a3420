/*
 * Opens the subject browser from SubjectsFrame with a New Test button, enabled or disabled by
 * trackSelectionEmpty as the subject selection changes, and a Cancel button.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class SelectSubjectsFrame extends SubjectsFrame {

    public SelectSubjectsFrame() {
        super("Select Subject");

        // Bottom

        JPanel bottom = new JPanel();

        NewTestAction newTest = new NewTestAction(subjectSelection);
        bottom.add(new JButton(newTest));
        bottom.add(new JButton(new DisposeAction(this, "Cancel")));
        this.add(bottom, BorderLayout.SOUTH);

        trackSelectionEmpty(subjectSelection, newTest);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);

        // Set after the frame is shown, because a proportional divider location takes effect only
        // once the split pane has a size.
        split.setDividerLocation(2.0 / 3.0);
    }
}
