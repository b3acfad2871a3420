/*
 * Lets the user pick files in a chooser whose approve button carries the action's name, then hands
 * the picked files to the FileHandler.
 */
package ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Uses a JFileChooser to pick one or more files and
 * passes them to a FileHandler.
 * An alternate JFileChooser can be supplied.
*/
@SuppressWarnings("serial")
public class FileAction
 extends AbstractAction {
     protected final FileHandler handler ;
     protected JFileChooser filechooser = new JFileChooser() ;
     protected Component parent ;

     public FileAction( String name,
			FileHandler handler ) {
	 putValue( NAME, name ) ;
	 this.handler = handler ;
     }
     /**
      * Returns this so the setters can be chained after the constructor, as BrowseSubjectsFrame
      * does.
      */
     public FileAction setFileChooser( JFileChooser filechooser ) {
	 this.filechooser = filechooser ;
	 return this ;
     }
     public FileAction setParent( Component parent ) {
	 this.parent = parent ;
	 return this ;
     }
     public void actionPerformed( ActionEvent event ) {
	 String name = (String) getValue( NAME ) ;
	 // A null parent centers the dialog on screen.
	 int result = filechooser.showDialog( parent, name ) ;
	 if( result != JFileChooser.APPROVE_OPTION ) return ;
	 File[] files = filechooser.getSelectedFiles() ;
	 // A chooser without multi-selection returns an empty array here, so the single selected file
	 // is used instead; if nothing is selected, the handler is not called.
	 if( files.length == 0 ) {
	     File file = filechooser.getSelectedFile() ;
	     if( file == null ) return ;
	     else files = new File[]{file} ;
	 }
	 handler.handleFiles(files) ;
     }
}
