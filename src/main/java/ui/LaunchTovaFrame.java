/*
 * Opens the window that starts a T.O.V.A. session for a given test, hiding the calling
 * TestEntryFrame while it is open. Back shows the caller again, and Cancel closes both windows. OK
 * checks credits and sends the test to the USB device, unless the grloader option is chosen. It
 * then stores the test under the next free session number in a transaction, and on Windows it
 * opens a preparation frame. Any failure in the device or save step leaves both windows open so
 * the user can try again.
 */
package ui;

import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.hibernate.Query;
import org.hibernate.Session;

import util.USBD;

public class LaunchTovaFrame extends JFrame {
	private final TestInfo test;
	private final JRadioButton grLoaderTest = new JRadioButton("Test grloader");
	private final JRadioButton usbTest =
		new JRadioButton("T.O.V.A. USB Device");
	private final JRadioButton pteTest =
		new JRadioButton("T.O.V.A. Precision Test Environment");

	private final JCheckBox bootCD = new JCheckBox("Use Boot CD");
	private final JCheckBox rebootLater = new JCheckBox("Reboot later");

	public LaunchTovaFrame(final TestEntryFrame parent, TestInfo aTest) {
		super("Launch T.O.V.A Session");

		test = aTest;

		// The parent is only hidden, not disposed, so that Back can show it again.
		parent.setVisible(false);

		Box fields = Box.createVerticalBox();
		fields.setBorder(new EmptyBorder(6, 6, 6, 6));

		fields.add(new JLabel("Launch T.O.V.A. session using:"));

		fields.add(grLoaderTest);
		fields.add(usbTest);
		fields.add(pteTest);

		Box options = Box.createVerticalBox();

		// The 24-pixel left inset indents the two check boxes under the radio buttons.
		options.setBorder(new EmptyBorder(0, 24, 0, 0));

		options.add(bootCD);
		options.add(rebootLater);

		fields.add(options);

		// The group lets at most one launch type be selected at a time; none is selected when the
		// frame opens.
		ButtonGroup types = new ButtonGroup();
		types.add(grLoaderTest);
		types.add(usbTest);
		types.add(pteTest);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("<<Back") {
			public void actionPerformed(ActionEvent aE) {
				parent.setVisible(true);
				dispose();
			}
		}));
		buttons.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent aE) {
				if (!grLoaderTest.isSelected()) {
					// A failed credit check returns with both windows still open.
					if (!TestEntryFrame.checkCredits())
						return;

					try {
						USBD device = new USBD();
						// The device must accept the test before anything is saved, so a download
						// failure leaves no stored session.
						device.newSession(test);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,
							"Failed to download test specification to the T.O.V.A. device!\n" + e.getMessage());
						return;
					}
				}

				try {
					save(test);
				} catch (Exception e) {
					System.err.print("Saving test caused error - " + e.getMessage());
					// On a save error the error is only logged, and the windows stay open.
					return;
				}

				String sys = System.getProperty("os.name");
				// Only a Windows host opens the preparation frame; the other branches go straight
				// on to closing both windows.
				if (sys.equals("Mac OS X")) {
					// XXX prep TOVA for launch, pester user to restart,
					// open preferences
				} else if (sys.startsWith("Windows")) {
					new ServiceConnectFrame("PREPARE", "Preparing for Test mode...");
				} else if (sys.equals("Linux")) {
					// XXX specify that the user should restart?
				}

				parent.dispose();
				dispose();
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent aE) {
				parent.dispose();
				dispose();
			}
		}));

		setLayout(new BorderLayout(5, 5));
		add(fields, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	@Transactional
	private void save(TestInfo aTest) {
		// transaction handling of TransactionalAspect
		try {
			// The aspect's before advice runs first, then the body, then its after-returning
			// advice. Any throwable runs the after-throwing advice instead and is rethrown.
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			saveBody(aTest);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private void saveBody(TestInfo aTest) {
		Session sess = TransactionalAspect.getCurrentSession();
		// The new session number is one more than the highest stored one: a maximum of 41 gives
		// 42, and an empty table, where max returns null, gives 1.
		Query q = sess.createQuery("select max(session) from SessionInfo");
		Integer session = (Integer)q.uniqueResult();

		if (session != null)
			aTest.setSession(session+1);
		else
			aTest.setSession(1);

		sess.save(aTest);
	}
}
