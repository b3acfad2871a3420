/*
 * Builds the main subject browser as a column of buttons on the east side of the frame inherited
 * from SubjectsFrame, whose subject list, test table, selection and models the actions here act
 * on. Selection state decides which buttons are enabled. Delete and Backspace are bound to the
 * delete actions, and the frame is shown maximized when the constructor returns.
 */
package ui;

import data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import reports.AnalysisXMLReader;

@SuppressWarnings("serial")
public class BrowseSubjectsFrame
extends SubjectsFrame {
    public BrowseSubjectsFrame() {
	super("Subjects") ;
    
	Box buttons = Box.createVerticalBox() ;
	add( buttons, BorderLayout.EAST ) ;

        buttons.add( new JButton( new AbstractAction("New Subject") {
	    public void actionPerformed( ActionEvent e ) {
		new ViewSubjectFrame() ;
	    }
	}));

	buttons.add( new JButton( viewSubject ) ) ;
	
	Action deleteSubjectAction =
	    new AbstractAction("Delete Subject") {
	    public void actionPerformed( ActionEvent e ) {
		SubjectInfo subject = subjectSelection.getSelection() ;
		if( subject != null ) {
		    DeleteSubjectInfo.confirm(subject) ;
		}
	    }
	} ;

	// The same action serves the button and the key binding on the subject list, so both go
	// through the confirmation dialog.
	addDeleteHandler( subjects, deleteSubjectAction ) ;
	buttons.add( new JButton( deleteSubjectAction ) ) ;
	
	// The test table only gets a key binding, with no button; each selected test is confirmed
	// separately.
	addDeleteHandler( tests,
	    new DeleteSessionAction("Delete Test",
				    tests.getSelectionModel(),
				    testModel) ) ;

	buttons.add( Box.createRigidArea(new Dimension(0,10)) ) ;
	
	NewTestAction newTest = new NewTestAction(subjectSelection) ;
	buttons.add( new JButton( newTest ) ) ;

	CompareSessionAction compare =
	    new CompareSessionAction("Compare Sessions",
				      tests.getSelectionModel(),
				      testModel ) ;
	buttons.add( new JButton( compare ) ) ;

	buttons.add( Box.createRigidArea(new Dimension(0,10)) ) ;

	// One chooser serves both Import and Export, so they share multi-selection and the chooser's
	// current directory.
	JFileChooser filechooser = new JFileChooser() ;
	filechooser.setMultiSelectionEnabled(true) ;

	FileHandler loadHandler = new LoadHandler(this) ; 
	FileAction load = new FileAction("Import", loadHandler)
	    .setFileChooser(filechooser) ;
	buttons.add(new JButton(load)) ;

	FileHandler saveHandler =
	    new SaveHandler(tests,sessionList)
	    .setReport(new AnalysisXMLReader()) ;
	
	FileAction save =
	    new FileAction( "Export", saveHandler )
	    .setFileChooser(filechooser) ;
	    buttons.add(new JButton(save)) ;
	
	buttons.add( Box.createRigidArea(new Dimension(0,10)) ) ;

	buttons.add( new JButton(new AbstractAction("Interventions") {
	    public void actionPerformed( ActionEvent e ) {
		new ViewInterventionsFrame() ;
	    }}) );
	buttons.add( new JButton(new AbstractAction("Help") {
	    public void actionPerformed( ActionEvent e ) {
		new HelpFrame() ;
	    }}) );
	
	trackSelectionEmpty(
	     subjectSelection, newTest, viewSubject, deleteSubjectAction
	) ;

	tests.getSelectionModel().addListSelectionListener(
	    new ListSelectionListener() {
		{ valueChanged(null) ; }
		public void valueChanged( ListSelectionEvent e ) {
		    // Export needs exactly one selected test and Compare needs two or more. With no
		    // selection both are disabled; with one selected, only Export is enabled.
		    int numSelected = tests.getSelectedRowCount() ;
		    save.setEnabled( numSelected == 1 ) ;
		    compare.setEnabled( numSelected > 1 ) ;
		}
	    }
	);
	
	pack() ;
	setVisible(true) ;
	// A proportional divider location depends on the split pane's current size, so it is set only
	// after pack and setVisible have laid the pane out.
	split.setDividerLocation(2./3.) ;
	setExtendedState( getExtendedState() | java.awt.Frame.MAXIMIZED_BOTH ) ;
    }

    private void addDeleteHandler( JComponent component, Action action ) {
	String name = "delete" ;
	
	// getInputMap() is the WHEN_FOCUSED map, so the keys act only while this component has focus.
	// The name "delete" lives in each component's own action map, so reusing it across components
	// does not clash.
	InputMap map = component.getInputMap() ;
	KeyStroke back =
	    KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ) ;
	map.put( back, name ) ;
	KeyStroke del =
	    KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) ;
	map.put( del, name ) ;
	
	component.getActionMap().put( name, action ) ;
    }
}
