/*
 * Shows a ReportPanel built from the given tests in a maximized window that is disposed on close.
 */
package ui;

import data.TestInfo;

import java.util.List;

import javax.swing.JFrame;

@SuppressWarnings("serial")
public class CompareSessionsFrame
 extends JFrame {
     public CompareSessionsFrame( List<TestInfo> sessions ) {
	 super("Compare Tests") ;

	 ReportPanel reportPanel = new ReportPanel(sessions) ;
	 add(reportPanel) ;	
	 setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE ) ;
	 pack() ;
	 setExtendedState( getExtendedState() | java.awt.Frame.MAXIMIZED_BOTH ) ;
	 // Scaling happens after pack and the maximize request, and before the frame is shown.
	 reportPanel.scaleToFit();
	 setVisible(true) ;
     }
}
