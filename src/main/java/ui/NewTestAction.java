/*
 * Opens a new session window for whatever subject the bound value model currently holds, and does
 * nothing when it holds null. With the two-argument constructor it also disposes the given window
 * after opening the session.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens a new session window for the selected subject
 */
public class NewTestAction extends AbstractAction {
    private final ValueModel selection;
    private Window parentToClose;

    public NewTestAction(ValueModel selection) {
        super("New Session");
        this.selection = selection;
    }

    public NewTestAction(ValueModel selection, Window parentToClose) {
        this(selection);
        this.parentToClose = parentToClose;
    }

    public void actionPerformed(ActionEvent e) {
        SubjectInfo subject = (SubjectInfo) selection.getValue();
        if (subject == null) {
            return;
        }
        new NewSessionFrame(subject);
        if (parentToClose != null) {
            parentToClose.dispose();
        }
    }
}
