package ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that only records the last event it received, for later inspection.
 */
class TestAction
 extends AbstractAction {
     TestAction() { }
     public ActionEvent event ;
     public void actionPerformed( ActionEvent event ) {
	 this.event = event ;
     }
}
