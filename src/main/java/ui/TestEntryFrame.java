/*
 * Collects the date, time, tester, comments and medications for a new visual or auditory test of
 * one subject, and builds a TestInfo from them when the user presses Next. The constructor first
 * runs checkCredits. If that returns false, the frame disposes itself and returns before any
 * widget is built. Otherwise it hides the parent and lays out the form. The date field's verifier
 * reparses the text whenever focus tries to leave it and refreshes the age label through
 * setTestDate. A TestAdvancedFrame holds the format and timing values that validateTest reads
 * back, and dispose releases that frame along with this one.
 */
package ui;

import data.Medication;
import data.Prefs;
import data.SubjectInfo;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.DateParser;
import util.USBD;

/** Record information for a new test, before taking it.
** Fields are pre-filled with defaults. User is then able to
** change the settings in the advanced section.
*/
public class TestEntryFrame extends JFrame {
   
    /**
     * Only fills in the initial date text; parsing goes through DateParser, so the default text
     * passes the verifier only if DateParser accepts this format's output.
     */
    static private final DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * Both formats the initial time and parses the time field in validateTest, so typed times must
     * follow this short locale style; anything else makes parse throw and the user sees the date
     * error.
     */
    static private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    JTextField testDateText, testTimeText;
    /**
     * Shows the age at the entered test date, and is blanked while the date cannot be parsed.
     */
    JLabel ageLabel;
    JTextField testerText;
    JTextArea commentsArea;
    
    /**
     * Picks the window title, is passed to the advanced frame and is copied into the TestInfo.
     */
    boolean isVisual;
    
    /**
     * Stays null when the credit check fails, because the constructor returns before creating it.
     */
    TestAdvancedFrame advanced;

    /**
     * The same list object goes to MedicationPanel and later into the TestInfo.
     */
    ArrayList<Medication> meds;
    
    SubjectInfo subjectInfo;

    
    /** Pop up a warning if the user doesn't have a USB device plugged in
    ** or if the dongle does not have credits left.
    ** Returns true if the test is ready to be performed.
    **/
    public static boolean checkCredits()
    {
        USBD dongle;
        
        try
            {dongle = new USBD();}
        catch (Exception e)
            {
            // Any answer other than Cancel, including closing the dialog, counts as going on
            // without the device.
            if(JOptionPane.CANCEL_OPTION != JOptionPane.showConfirmDialog(
                null, 
                "Must have a T.O.V.A USB device plugged into the computer! Continue?",
                "No USB Device!",
                JOptionPane.OK_CANCEL_OPTION
                ))
            {
                // User chose to continue without the device.
                return true;
            }
            else
            {
                // User cancelled.
                return false;
            }
            }
            
        // Kept apart from the first try because dongle is only assigned once construction
        // succeeds.
        try {
        // Only a count of exactly zero blocks the test; an error while reading the count also
        // returns false below.
        if (dongle.getRemainingCredits() == 0)
        {
            JOptionPane.showMessageDialog(
                null,
                "Not enough credits to take a test!"
                );
             
            return false;
        }
        }
        catch (Exception e) 
        {
            JOptionPane.showMessageDialog(
                null,
                "Can't communicate with the T.O.V.A. USB device!"
                );
            return false;
        }
        
        
        return true;
    }
    
    public TestEntryFrame(JFrame parent, SubjectInfo subject, boolean isVisual)
    {
        super("New " + (isVisual ? "Visual" : "Auditory") + " T.O.V.A. Test");
        this.subjectInfo = subject;
        this.isVisual = isVisual;


        // On the failing branch, advanced is still null, the parent stays visible and this frame
        // is never shown.
        if (checkCredits())
          ;
        else 
        {
            dispose();
            return;
        }

        // Back shows the parent again, while Cancel disposes it.
        parent.setVisible(false);
        
        Box fields = Box.createVerticalBox();
        fields.setBorder(new EmptyBorder(6,6,6,6));
        Date now = new Date();
        
        // Date and Time
        Box timeFields = new Box(BoxLayout.LINE_AXIS);
        timeFields.add(new JLabel("Test Date: "));
        testDateText = new JTextField(dateFormat.format(now));
        timeFields.add(testDateText);
        timeFields.add(new JLabel("  Test Time: "));
        testTimeText = new JTextField(timeFormat.format(now));
        timeFields.add(testTimeText);
        fields.add(timeFields);

        // Age
        JPanel ageFields = new JPanel();
        ageFields.add(new JLabel("Subject's age at Session: "));
        // Starts from subject.getAge() with no date; it changes only after the date verifier runs.
        ageLabel = new JLabel(SubjectInfo.ageString(subject.getAge()));
        ageFields.add(ageLabel);
        fields.add(ageFields);

        // The verifier checks the date and updates the age label as a side effect; returning false
        // keeps focus in the date field.
        this.testDateText.setInputVerifier(new InputVerifier () {
            @Override
            public boolean verify(JComponent comp)
            {
                GregorianCalendar date = DateParser.parse(testDateText.getText());
                setTestDate(date);
                return date != null;
            }
        });
        
        

        // Subject
        {
        JPanel subjectFields = new JPanel();
            subjectFields.add(new JLabel("Tester: "));
        testerText = new JTextField();
        // Expand to fill the box.
        Dimension dim = testerText.getPreferredSize();
        // An empty text field prefers a very narrow width, so 200 pixels are added to leave room
        // to type.
        dim.width += 200;
        testerText.setPreferredSize(dim);
        subjectFields.add(testerText);
        fields.add(subjectFields);
        }
        
        meds = new ArrayList();
        // Medications
        MedicationPanel medicationPanel = new MedicationPanel(meds);
        
        // Make a panel with label and a comment entry.
        JPanel commentPanel = new JPanel(new BorderLayout(5,5));
        commentPanel.setBorder(new EmptyBorder(6,6,6,6));
        commentPanel.add(new JLabel("Comments:"), BorderLayout.NORTH);
        commentsArea = new JTextArea("");
        JScrollPane scrollpane = new JScrollPane(commentsArea);
        commentPanel.add(scrollpane, BorderLayout.CENTER);
        this.commentsArea.setSize(new Dimension(500, 300));
        
        
        JPanel buttons = new JPanel();
        // Disposing this frame also disposes the advanced frame through the override below.
        buttons.add(new JButton(new AbstractAction("<<Back"){
            public void actionPerformed(ActionEvent e)
            {
                parent.setVisible(true);
                TestEntryFrame.this.dispose();
            }
            }));
        
        // When validateTest returns null it has already shown an error, and this frame stays open
        // for correction.
        buttons.add(new JButton(new AbstractAction("Next>>")
            {
            public void actionPerformed(ActionEvent e)
            {
                TestInfo test = validateTest();
                if (test != null)
                  new LaunchTovaFrame(TestEntryFrame.this, test);
            }
            }
            ));
        buttons.add(new JButton(new AbstractAction("Advanced")
            {
            public void actionPerformed(ActionEvent e)
            {
                // advanced is assigned near the end of the constructor, before setVisible, so it
                // is set by the time a button can be clicked.
                advanced.setVisible(true);
            }
            }
            ));
        buttons.add(new JButton(new AbstractAction("Cancel")
            {
            public void actionPerformed(ActionEvent e)
            {
                parent.dispose();
                TestEntryFrame.this.dispose();
            }
            }
            ));

        JPanel footer = new JPanel(new BorderLayout(5,5));
        footer.add(medicationPanel, BorderLayout.NORTH);
        
        // Buttons go below the medication panel.
        footer.add(buttons, BorderLayout.SOUTH);
        
        setLayout(new BorderLayout(5, 5));
        add(fields, BorderLayout.NORTH);
        add(commentPanel, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);

        // Created before pack and setVisible; chooseFormat picks its starting format from the
        // subject's age.
        advanced = new TestAdvancedFrame(isVisual, chooseFormat(subject));

        
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public void dispose()
    {
        // The Advanced frame only hides on close, so it goes with this frame; without credits it
        // was never made.
        if (advanced != null)
            advanced.dispose();
        super.dispose();
    }

    private void setTestDate(Calendar calendar)
    {
        // Null means the date text could not be parsed.
        if (calendar == null)
            this.ageLabel.setText("");
        else
            this.ageLabel.setText(SubjectInfo.ageString(subjectInfo.getAge(calendar)));
    }
    
    /**
     * Builds a fresh TestInfo on each call, and returns null after a message if the date or time
     * cannot be parsed.
     */
    private TestInfo validateTest()
    {
        TestInfo newTest = new TestInfo();
        
        newTest.setSubject(subjectInfo);
        
        Prefs prefs = Prefs.getPrefs();
        newTest.setSerial(prefs.getSerial());
        newTest.setVersion(prefs.getVersion());
        try {
        // If DateParser returns null, testDate.set below throws NullPointerException, and the
        // catch turns it into the same message.
        Calendar testDate = DateParser.parse(testDateText.getText());
        
        // Only the hour and minute are copied onto the parsed day; for example, a time of 3:45 PM
        // sets HOUR_OF_DAY to 15 and MINUTE to 45.
        Date testTime = timeFormat.parse(testTimeText.getText());
        if (testTime != null)
        {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(testTime);
            testDate.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            testDate.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        }
        newTest.setDate(testDate);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Date could not be parsed.");
            return null;
        }

        newTest.setTester(this.testerText.getText());
        // Todo: do the logic and interaction to optionally show these:
        newTest.setWeight(0.0f);
        newTest.setHeight(0.0f);
        
        // Reads the advanced frame's fields as they stand, whether or not the user ever opened it.
        newTest.setFormat(this.advanced.format);
        newTest.setIsi(this.advanced.isi);
        newTest.setOnTime(this.advanced.onTime);
        newTest.setOffTime(this.advanced.offTime);
        newTest.setVisual(this.isVisual);
        
        newTest.setComments(this.commentsArea.getText());
        
        newTest.setMedications(this.meds);
        
        return newTest;
    }
    
    /**
     * Adds a right-aligned name with a colon, then the value as a second label, so a two-column
     * layout pairs them in one row.
     */
    static void addLabel(JComponent panel, String label, String field)
    {
        panel.add(new JLabel(label + ":", JLabel.TRAILING));
        panel.add(new JLabel(field));
    }
    
    /**
    ** choose a default format for this test.
    */
    private int chooseFormat(SubjectInfo subject)
    {
        // An age of 6 or more gives 1, from 4 up to under 6 gives 6, and under 4 gives 1; for
        // example, 5.5 gives 6.
        double age = subject.getAge();
        if (age >= 6)
            return 1;
        if (age >= 4)
            return 6;
        return 1;
        
    }
}
