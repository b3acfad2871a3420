/*
 * Shows the license text for a newly downloaded version and asks whether to exit and install it.
 * OK closes the window and then starts the update through the given CheckForUpdate. Cancel only
 * closes the window.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import util.CheckForUpdate;

public class LicenseFrame extends JFrame {

        public LicenseFrame(String aLicenseText, final CheckForUpdate aCFU, String aVersion) {
               super("Install T.O.V.A. " + aVersion + "?");

               setPreferredSize(new Dimension(800,600));
               setLayout(new BorderLayout());

               // With line wrapping on, the text width follows the scroll pane rather than the
               // 10-column setting, and the 800 by 600 preferred frame size bounds the view.
               JTextArea ta = new JTextArea(aLicenseText, 50, 10);
               ta.setLineWrap(true);
               ta.setWrapStyleWord(true);
               ta.setEditable(false);
               JScrollPane sp = new JScrollPane( ta );
               // The scroll bar is always shown, so long license text can be scrolled.
               sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
               Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);
               sp.setBorder(paneEdge);

               // Wrapping the text in HTML lets the label break it across lines at the frame
               // width.
               JLabel l = new JLabel(
               		"<html><body>A newer version of the TOVA, " + aVersion +
                   	", has been downloaded. In order to install this version," +
                   	"you must review and accept the following license agreement. " +
                   	"Would you like to exit the T.O.V.A. and install the new version?</body></html>");
               add(l, BorderLayout.NORTH);
               add(sp, BorderLayout.CENTER);

               JPanel buttonPanel = new JPanel(new BorderLayout());

               buttonPanel.add(new JButton(new AbstractAction("OK") {
               		public void actionPerformed(ActionEvent aE) {
                  		// The window is closed before the update starts.
                  		dispose();
                  		aCFU.StartUpdate();
               		}
            	}), BorderLayout.WEST);

               buttonPanel.add(new JButton( new DisposeAction(this, "Cancel")), BorderLayout.EAST);
               add(buttonPanel, BorderLayout.SOUTH);

               pack();
               setLocationRelativeTo(null);
               setVisible(true);
        }
}
