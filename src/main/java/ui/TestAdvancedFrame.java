/*
 * A window for the advanced test settings: a test format from 1 to 8 and three times in
 * milliseconds. It keeps two sets of values, the editable fields and the committed public values
 * that callers read. OK validates and commits the fields, asking for confirmation when they differ
 * from the normed format or the saved preferences. Cancel copies the committed values back into
 * the fields, and Default Values reloads the normed format and saved times into the fields only.
 */
package ui;

import data.Prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class TestAdvancedFrame
    extends JFrame
{
    /**
     * Committed values; after construction only a successful commit changes them.
     */
    public int format;
    public int normedFormat;
    public int isi;
    public int onTime;
    public int offTime;

    /**
     * Index i shows format i + 1, so the combo index is always the format minus one.
     */
    private static String formats[] =
    {
        "1 (Standard)",
        "2",
        "3",
        "4",
        "5",
        "6 (Short form, 5-6 yrs)",
        "7",
        "8"
    };

    JComboBox formatCombo = new JComboBox<>( formats );
    JTextField isiText = new JTextField();
    JTextField onText = new JTextField();
    JTextField offText = new JTextField();


    public TestAdvancedFrame( boolean isVisual, int normedFormat )
    {
        super( "Advanced" );
        // Hiding keeps the committed values, so the window can be shown again.
        setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );

        this.normedFormat = normedFormat;
        // The committed values start at the defaults: the normed format and the saved times.
        this.format = normedFormat;
        reset();
        // The fields now equal the defaults, so this commit finds no change, shows no dialog and
        // stores the defaults.
        commit();

        JPanel formatPanel = new JPanel();
        formatPanel.add( new JLabel( "Test Format:" ) );
        formatCombo.setSelectedIndex( normedFormat - 1 );
        formatPanel.add( formatCombo );

        add( formatPanel, BorderLayout.NORTH );

        JPanel timesPanel = new LabelledPanel();
        addTime( timesPanel, "Inter-stimulus Interval (ISI)", isiText );
        addTime( timesPanel, "Stimulus On Time", onText );
        addTime( timesPanel, "Stimulus Off Time", offText );

        add( timesPanel, BorderLayout.CENTER );

        JPanel buttons = new JPanel();
        buttons.add( new JButton(
            new AbstractAction( "OK" )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The window stays open when a time field is not an integer or the warning is
                    // cancelled.
                    if ( commit() )
                    {
                        setVisible( false );
                    }
                }
            } ) );
        buttons.add( new JButton(
            new AbstractAction( "Cancel" )
            {

                // Throws away edits by writing the committed values back into the fields before
                // hiding.
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    set();
                    setVisible( false );
                }
            } ) );
        buttons.add( new JButton(
            new AbstractAction( "Default Values" )
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Only the fields change; the committed values stay as they are until OK.
                    reset();
                }
            } ) );

        add( buttons, BorderLayout.SOUTH );

        pack();
        setLocationRelativeTo( null );
    }

    private boolean commit()
    {
        int newFormat = formatCombo.getSelectedIndex() + 1;
        int newISI;
        int newOn;
        int newOff;

        try
        {
            // Any non-integer, blank included, fails the whole commit without a message.
            newISI = Integer.parseInt( isiText.getText() );
            newOn = Integer.parseInt( onText.getText() );
            newOff = Integer.parseInt( offText.getText() );
        }
        catch ( NumberFormatException ex )
        {
            return false;
        }

        Prefs prefs = Prefs.getPrefs();
        // Any difference from the normed format or the saved ISI, on time or off time needs the
        // user's OK; e.g. changing only the off time still asks.
        if ( newFormat != normedFormat
            || newISI != prefs.getISI()
            || newOn != prefs.getOnTime()
            || newOff != prefs.getOffTime() )
        {
            int choice = JOptionPane.showConfirmDialog(
                null,
                "WARNING! You have changed the advanced T.O.V.A. test parameters. "
                + "These changes will invalidate the comparison of this test data to any "
                + "standard T.O.V.A. studies, including the T.O.V.A. norming studies. "
                + "As a result, only the summary statistics, and no standard deviation/"
                + "standard score values, can be reported for this test.",
                "Confirm changes?",
                JOptionPane.OK_CANCEL_OPTION );
            // Only OK commits; Cancel or closing the dialog aborts.
            if ( choice != JOptionPane.OK_OPTION )
            {
                return false;
            }
        }

        // Values are stored only after parsing and any confirmation have both succeeded.
        format = newFormat;
        isi = newISI;
        onTime = newOn;
        offTime = newOff;
        return true;
    }

    private void reset()
    {
        Prefs prefs = Prefs.getPrefs();
        formatCombo.setSelectedIndex( normedFormat - 1 );
        isiText.setText( Integer.toString( prefs.getISI() ) );
        onText.setText( Integer.toString( prefs.getOnTime() ) );
        offText.setText( Integer.toString( prefs.getOffTime() ) );
    }

    /**
     * Inverse of commit: writes the committed values back into the fields.
     */
    private void set()
    {
        formatCombo.setSelectedIndex( format - 1 );
        isiText.setText( Integer.toString( isi ) );
        onText.setText( Integer.toString( onTime ) );
        offText.setText( Integer.toString( offTime ) );
    }

    static void addTime( JComponent com, String label, JTextField field )
    {
        Box box = Box.createHorizontalBox();
        box.add( field );
        box.add( new JLabel( "ms" ) );
        // The label with a colon is passed as the add constraint, and the box holds the field
        // followed by its ms unit.
        com.add( label + ":", box );
    }
}
