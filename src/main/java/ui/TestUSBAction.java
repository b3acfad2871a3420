package ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import util.USBD;

/**
 * Asks the connected USB test device for its details and shows what it reports. The device is
 * queried off the event thread, since each command may wait for the device.
 */
@SuppressWarnings("serial")
public class TestUSBAction extends AbstractAction {
	private final JFrame parent;

	public TestUSBAction(JFrame parent, String label) {
		super(label);
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		// Disabled until the dialog is up, so a second click can't start a second query meanwhile.
		setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				String message;
				int type = JOptionPane.INFORMATION_MESSAGE;
				USBD usbd;
				try {
					usbd = new USBD();
				} catch (Exception | LinkageError ex) {
					// The constructor fails when no FTDI device is attached (or the driver is
					// missing).
					usbd = null;
				}
				if (usbd == null) {
					message = "No USB test device is connected.";
					type = JOptionPane.WARNING_MESSAGE;
				} else {
					try {
						// A getter that fails ends the query, and the dialog then shows its
						// message as an error.
						message = "USB test device found."
							+ "\nSerial number: " + usbd.getSerialNumber()
							+ "\nUser type: " + usbd.getUserType()
							+ "\nVersion: " + usbd.getVersion()
							+ "\nCredits remaining: " + usbd.getRemainingCredits()
							+ "\nSession types: " + String.join(", ", usbd.getSessionTypes());
					} catch (Exception ex) {
						message = "A USB device was found, but it did not answer correctly:\n" + ex.getMessage();
						type = JOptionPane.ERROR_MESSAGE;
					}
				}
				final String text = message;
				final int messageType = type;
				// The action and the dialog are Swing objects, so they are touched only back on
				// the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setEnabled(true);
						JOptionPane.showMessageDialog(parent, text, "Test USB", messageType);
					}
				});
			}
		}).start();
	}
}
