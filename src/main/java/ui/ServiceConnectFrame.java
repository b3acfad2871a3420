/*
 * Shows a small window with a description while a command is sent through util.ServiceConnect on a
 * worker thread, then appends the reply to the text. The worker stores the reply in response,
 * which getResponse returns and which stays null until the reply arrives. The text update runs on
 * the event thread. A reply of DONE, in any letter case, closes the window; any other reply
 * reveals a Cancel button that closes it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ServiceConnectFrame extends JFrame {

	JTextArea status;
	JButton close;
	private String response;
	public  String command;
	Thread myThread;
	
	public ServiceConnectFrame(String commandIn, String description) {
		super("Service Connect");
		this.command = commandIn;
		Runnable threadJob = new ServiceConnect();
		myThread = new Thread(threadJob);
		
		//application screen size
		setPreferredSize(new Dimension(300, 170));
			
		setLayout(new BorderLayout());
		
		status = new JTextArea(description, 5, 20);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setEditable(false);
		JScrollPane sp = new JScrollPane(status);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);
		sp.setBorder(paneEdge);

		
		add(sp, BorderLayout.NORTH);
		add(close = new JButton(new DisposeAction(this, "Cancel")), 
				BorderLayout.SOUTH);
		// Stays hidden until a reply other than DONE arrives.
		close.setVisible(false);
		
		
		pack();
		   
		setLocationRelativeTo(null);
		setVisible(true);

		// Started last, since the worker uses status and close
		myThread.start();
	}
	
	
	public String getResponse(){
		return response;
	}

	/**
	 * Runs the command off the event thread and shows its reply on the event thread.
	 */
	public class ServiceConnect implements Runnable {
		
		
		public ServiceConnect(){
		}

		public void run() {
			
			util.ServiceConnect connect = new util.ServiceConnect();
			// This call runs on the worker thread, so a slow reply does not freeze the window.
			response = connect.SendCommand(command);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					status.setText(status.getText() + ("\n" + response));
					if (response.compareToIgnoreCase("DONE")==0)
						dispose();
					else
						close.setVisible(true);
				}
			});
			
		}
	}
	
}
