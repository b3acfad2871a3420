/*
 * Builds the main window: a painted blue curve on the left, a logo, and buttons that open other
 * frames through SingletonFrame actions, import files through a multi-select chooser, or test the
 * USB device. main creates the ApplicationSingleton, tries the system look and feel, initialises
 * TransactionalAspect, then shows the centred window while a background thread runs
 * CheckForUpdate. A first argument of "-new", in any letter case, also opens NewUpdate.
 */
package ui;

import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import util.ApplicationSingleton;
import util.CheckForUpdate;

/**
 * Main window of the application, with buttons to start sessions,
 * browse and import data, and open the other frames.
 **/

public class UI extends JFrame
{
	public static Color TOVA_BLUE = new Color(5, 42, 85) ;

	/**
	 * Assigned at the very start of main, before any window is built.
	 */
	public static ApplicationSingleton as ;

	/** Does the decoration on the side of the TOVA UI.
	**/
	class Decor extends JComponent
	{
		public Decor()
		{
			this.setPreferredSize(new Dimension(100, 400));
		}
		
		public void paint(Graphics g)
		{
			super.paint(g);
			
			Rectangle b = this.getBounds();
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g2d.setPaint(TOVA_BLUE);
			GeneralPath p = new GeneralPath();
			
			// The path runs across the top edge, curves down to the bottom-right corner, runs back
			// along the bottom and closes, so the area left of the curve is filled.
			p.moveTo(b.x, b.y);
			p.lineTo(b.x + b.width, b.y);
			// The control point on the left edge at half height bows the curve inward; with bounds
			// at the origin, 100 wide and 400 high, the curve passes through (50, 200).
			p.quadTo(b.x, b.y + b.height/2, b.x + b.width, b.y + b.height);
			p.lineTo(b.x, b.y + b.height);
			p.closePath();
			
			g2d.fill(p);
		}
	}

	public UI()
	{
		super("T.O.V.A.") ;

		add(new Decor(), BorderLayout.WEST);
		
		JPanel main = new JPanel(new BorderLayout()) ;
		
		// Resolved relative to the ui package, next to this class.
		URL url = UI.class.getResource("tova_desktop_logo.png") ;
		JLabel logoLabel = new JLabel(new ImageIcon(url), JLabel.CENTER) ;
		main.add(logoLabel, BorderLayout.NORTH ) ;
		
		JPanel center = new JPanel() ;
		center.add(new JLabel("New Session with:")) ;
		Box buttons = Box.createVerticalBox() ;
		buttons.add(new JButton(new SingletonFrame("New Subject", ViewSubjectFrame.class)) ) ;
		buttons.add(new JButton(new SingletonFrame("Existing Subject", SelectSubjectsFrame.class)) ) ;
		center.add(buttons) ;
		main.add(center, BorderLayout.CENTER ) ;
		
		JPanel bottom = new JPanel() ;
		Box leftColumn = Box.createVerticalBox() ;
		leftColumn.add(new JButton(new SingletonFrame("Browse", BrowseSubjectsFrame.class)) ) ;
		FileHandler loadHandler = new LoadHandler(this) ;
		JFileChooser filechooser = new JFileChooser() ;
		// Lets a single import pick several files at once.
		filechooser.setMultiSelectionEnabled(true);
		FileAction load = new FileAction("Import", loadHandler).setFileChooser(filechooser);
		
		leftColumn.add(new JButton(load)) ;
		leftColumn.add(new JButton(new SingletonFrame("Help", HelpFrame.class)) ) ;
		bottom.add(leftColumn ) ;
		Box rightColumn = Box.createVerticalBox() ;
		rightColumn.add(new JButton(new SingletonFrame("Preferences", PrefsFrame.class)) ) ;
		// Has no action attached, so clicking it does nothing.
		rightColumn.add(new JButton("Order")) ;
        
			rightColumn.add(new JButton(new TestUSBAction(this, "Test USB"))) ; // Does this belong somewhere else?
		bottom.add(rightColumn ) ;
		main.add(bottom, BorderLayout.SOUTH ) ;
		
		add(main, BorderLayout.CENTER ) ;
	}

	public static void main(String[] args) throws Exception
	{
            as = new ApplicationSingleton();		

        try {
            // A failure is ignored and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // Initialize transactional code
        TransactionalAspect.init();
         
		final UI ui = new UI();
		// Runs on its own thread so the window does not wait for the update check.
		Runnable theJob = new CheckForUpdate(ui, false);
		Thread t = new Thread(theJob);
		t.start();
		// Closing the main window ends the whole application.
		ui.setDefaultCloseOperation(EXIT_ON_CLOSE);
		ui.pack();
		ui.setLocationRelativeTo(null); // Center on screen.
		ui.setVisible(true);
		
		// compareToIgnoreCase returns 0 for "-new" in any letter case.
		if (args.length > 0)
			if (0 == args[0].compareToIgnoreCase("-new"))
				new NewUpdate(ui);
	}


}
