/*
 * Shows an exception in a non-modal dialog with two tabs. One holds a friendly message with an
 * optional prefix; the other holds the class name, the raw message and the stack frames. Both tabs
 * come from addTab, and each has its own Ok button that disposes the dialog. The dialog makes
 * itself visible in the constructor, so creating one is enough to show it.
 */
package ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("serial") 
public class ExceptionDialog extends JDialog implements ActionListener
{
        //=========================================//
        //              Constructors               //
        //=========================================//
        /**
         * Display the message and stack trace of an exception.
         */
        public ExceptionDialog( Throwable t )
        {
                // An empty prefix leaves the message tab starting with two blank lines.
                this( t, "" ) ;
        }
        

        /**
         * Display the message and stack trace of an exception,
         * with the message preceded by s.
         */
        public ExceptionDialog( Throwable t, String s )
        {
                setTitle( "Exception Occurred" );
                setSize( 650, 375 );
                setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

                String msg = t.getMessage() ;
                // A message that is null or the literal text "null" is replaced by a fallback
                // sentence; the details tab still shows the raw message.
                if( msg == null || msg.equals("null") ) {
                  msg = "There was no message associated with this error." ;
                }
                // For the prefix "Save failed" and the message "disk full", the text is "Save
                // failed", a blank line, then "disk full".
                msg = s+"\n\n"+msg ;
                Box messageBox = addTab( "Exception Message:", msg ) ;
                
                StringBuilder fullst = new StringBuilder() ;
                fullst.append( t.getClass().getName() ) ;
                // Unlike the message tab, a null message shows here as "null", for example
                // "java.lang.IllegalStateException: null".
                fullst.append(": ").append( t.getMessage() ).append( "\n" ) ;
                for( StackTraceElement ste : t.getStackTrace() ) {
                        // Only this throwable's own frames are listed; causes are not included.
                        fullst.append( "\t" ).append( ste.toString() ).append( "\n" );
                }
                Box detailsBox = addTab( "Exception Details:", fullst.toString() ) ;

                JTabbedPane tabbedPane = new JTabbedPane() ;
                tabbedPane.addTab( "Exception Message", messageBox ) ;
                tabbedPane.addTab( "Details", detailsBox ) ;
                
                add(tabbedPane) ;
                // A JDialog is not modal by default, so this returns at once and the caller
                // continues.
                setVisible(true) ;
        }
        
        /**
         * Returns the box rather than adding a tab; the constructor places the box in the tabbed
         * pane.
         */
        private Box addTab( String shortmsg, String longmsg ) {
                Box box = Box.createVerticalBox() ;
                
                box.add( Box.createRigidArea(new Dimension(0,20)) ) ;
                JLabel label = new JLabel( shortmsg ) ;
                label.setAlignmentX(Component.CENTER_ALIGNMENT) ;
                box.add(label) ;
                
                box.add( Box.createRigidArea(new Dimension(0,20)) ) ;

                // Wrapping the text in html with pre keeps the newlines and tabs of longmsg as
                // line breaks and indentation in the label.
                JLabel longMsgLabel = new JLabel( "<html><pre>"+longmsg+"</pre>" ) ;

                box.add( new JScrollPane( longMsgLabel,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
                ) ) ;
                
                box.add( Box.createRigidArea( new Dimension( 0, 20 ) ) ) ;

                JButton okButton = new JButton("Ok");
                // Both Ok buttons share this listener, so either one closes the whole dialog.
                okButton.addActionListener(this);
                okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                box.add(okButton);

                box.add( Box.createRigidArea( new Dimension( 0, 10 ) ) ) ;

                return box ;
        }

        //=========================================//
        //                Inherited                //
        //=========================================//
        public void actionPerformed(ActionEvent ae) { dispose(); }

}
