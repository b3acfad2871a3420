/*
 * Deletes the sessions selected in a table, asking the user to confirm each one in turn.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import data.SessionInfo;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class DeleteSessionAction
 extends SelectionAction<SessionInfo> {
     public DeleteSessionAction( String label,
		                ListSelectionModel selection,
				AbstractTableAdapter<? extends SessionInfo> model ) {
	 super( label, selection, model ) ;
     }

     public void actionPerformed( ActionEvent e ) {
	 List<SessionInfo> sessions = getSelections() ;
	 // Each session gets its own dialog. Cancelling one skips only that session, and the result of
	 // confirm is not used.
	 for( SessionInfo session : sessions ) {
	     DeleteTestInfo.confirm(session) ;
	 }
     }
}
