/*
 * Opens a comparison window for the tests selected in the table; BrowseSubjectsFrame enables this
 * action only when two or more rows are selected.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import data.TestInfo;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class CompareSessionAction
 extends SelectionAction<TestInfo> {
     public CompareSessionAction( String label,
				   ListSelectionModel selection,
				   AbstractTableAdapter<TestInfo> model ) {
	 super( label, selection, model ) ;
     }

     public void actionPerformed( ActionEvent e ) {
	 new CompareSessionsFrame( getSelections() ) ;
     }
}
