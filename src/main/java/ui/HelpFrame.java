/*
 * Builds and shows a help window. The installed version and logo sit at the top, details of an
 * attached device (or a note that none is connected) on the left, and the manual and update
 * buttons on the right.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.CheckForUpdate;
import util.USBD;

@SuppressWarnings("serial")
public class HelpFrame
    extends JFrame
{
    public HelpFrame() {
	super("Help") ;
	
	setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE ) ;
	
	URL url = UI.class
                .getResource("tova_desktop_logo.png");
	
	String installedVersion ;
	
	// Get the installed version from the updates bundle.
	ResourceBundle res = ResourceBundle.getBundle("updates");
	// Any failure reading the InstalledVersion key falls back to the fixed version text.
	try { installedVersion = res.getString("InstalledVersion"); }
	catch (Exception e) {
		installedVersion = "8.0.0";
	}
	
	JLabel versionLabel = new JLabel( "Version "+installedVersion+"  ",new ImageIcon(url), JLabel.CENTER ) ;
	add( versionLabel, BorderLayout.NORTH ) ;
	
	/* Additional information about connected TOVA devices
	 * or lack thereof.
	 */
	
	try {
	    // Any exception while querying the device, from creating USBD to reading the credits,
	    // replaces the whole device panel with the not-connected label.
	    USBD usbd = new USBD() ;
	    String serialNumber = usbd.getSerialNumber() ;
	    String userType = usbd.getUserType() ;
	    String version = usbd.getVersion() ;
	    long credits = usbd.getRemainingCredits() ;
	Box device = Box.createVerticalBox() ;
	device.setBorder( new EmptyBorder(6,6,6,6)) ;
	
	device.add(new JLabel(userType+" T.O.V.A. device "+version+" (SN:"+serialNumber+")")) ;
	
	device.add(new JLabel(credits+" credits remaining")) ;
	
	add( device, BorderLayout.WEST ) ;
		} catch( Exception ex ) {
			add(new JLabel(" No T.O.V.A. device connected."),BorderLayout.WEST);
		}

	JPanel buttonPanel = new JPanel(new BorderLayout());
	
	JButton manualButton = new JButton("User's Manual");
	buttonPanel.add(manualButton, BorderLayout.NORTH) ;

	JButton updateButton = new JButton( new AbstractAction("Update") {
		public void actionPerformed( ActionEvent e ) {
			// The update check runs on its own thread, so the event dispatch thread is not blocked
			// while it works.
			Runnable theJob = new CheckForUpdate(HelpFrame.this,true) ;
			Thread t = new Thread(theJob) ;
			t.start() ;
		}
	}) ;
	
	buttonPanel.add(updateButton, BorderLayout.SOUTH) ;
	
	add(buttonPanel, BorderLayout.EAST);
	pack() ;
	// A null argument centers the window on screen.
	setLocationRelativeTo( null ) ;
	setVisible(true) ;
    }
}
