/*
 * Builds a window with a searchable, sortable subject table beside a table of the selected
 * subject's sessions. Both subject views share one SubjectListModel: the sortable table reads it
 * through SubjectTableModel, while a SelectionInList over it holds the current subject. That
 * selection drives SessionListModel and so the sessions table. Submitting a term in the search box
 * refilters the subject list, and mouse adapters on both tables run a view action for the selected
 * row.
 */
package ui;

import com.jgoodies.binding.adapter.SingleListSelectionAdapter;
import com.jgoodies.binding.list.SelectionInList;

import data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SubjectsFrame extends JFrame
{
    protected SelectionInList<SubjectInfo> subjectSelection;
    protected SessionListModel sessionList;
    protected JTable subjects;
    protected JTable tests;
    protected TestTableModel testModel;
    protected Action viewSubject;
    protected JSplitPane split;

    protected SubjectsFrame(String title)
    {
        super( title );
        // Closing disposes only this window.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

        setLayout( new BorderLayout() );

        final SubjectListModel subjectList = new SubjectListModel();
        subjectSelection = new SelectionInList<SubjectInfo>( subjectList );
        // The session list watches the selected subject, so each selection change requeries the
        // sessions.
        sessionList = new SessionListModel( subjectSelection.getSelectionHolder() );
        testModel = new TestTableModel(sessionList);
        testModel.setColumnCount(4);
        tests = new JTable(testModel);

        subjects = new SortableJTable( new SubjectTableModel( subjectList ) );
        // Binds row selection to the SelectionInList index, so selecting a row sets the subject
        // that the session list follows; the adapter keeps the selection to one row.
        subjects.setSelectionModel( new SingleListSelectionAdapter( subjectSelection.getSelectionIndexHolder() ) );
        
        split = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            true,
            makeTablePanel( "Subjects", subjects ),
            makeTablePanel( "Sessions", tests ) );
        add( split, BorderLayout.CENTER );

        viewSubject = new AbstractAction( "Show Subject" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                SubjectInfo subject = subjectSelection.getSelection();
                // With no row selected the action does nothing.
                if ( subject != null )
                {
                    new ViewSubjectFrame( subject );
                }
            }
        };
        subjects.addMouseListener( new DoubleClickAdapter( viewSubject ) );

        tests.addMouseListener( new DoubleClickAdapter(
            new ViewSessionAction(
                "Show Test",
                tests.getSelectionModel(),
                testModel ) ) );

        JPanel top = new JPanel( new BorderLayout() );
        // The logo is looked up on the classpath relative to the UI class.
        URL url = UI.class.getResource("tova_desktop_logo.png");
        top.add( new JLabel( new ImageIcon( url ), JLabel.CENTER ), BorderLayout.NORTH );


        JPanel search = new JPanel( new BorderLayout() );
        search.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
        search.add( new JLabel( "Search: " ), BorderLayout.WEST );

        final JTextField searchBox = new JTextField();
        searchBox.setBorder( BorderFactory.createLineBorder( Color.black ) );
        search.add( searchBox, BorderLayout.CENTER );
        
        top.add( search, BorderLayout.SOUTH );

        // A JTextField action fires when Enter is pressed, so the filter updates on Enter and not
        // on each keystroke.
        searchBox.setAction( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                subjectList.setSearchTerm( searchBox.getText() );
            }
        });

        add( top, BorderLayout.NORTH );
    }

    /**
     * Keeps each given action enabled exactly while the selection is non-empty.
     */
    protected void trackSelectionEmpty( final SelectionInList<?> selection,
                                        final Action... actions )
    {
        selection.addPropertyChangeListener(
            "selectionEmpty",
            new PropertyChangeListener()
            {
                {
                    // Runs once at creation so the actions start in the right enabled state before
                    // any selection event; the handler ignores its event, so null is allowed.
                    propertyChange( null );
                }

                @Override
                public void propertyChange( PropertyChangeEvent e )
                {
                    boolean hasSelection = selection.hasSelection();
                    for ( Action action : actions )
                    {
                        action.setEnabled( hasSelection );
                    }
                }
            } );
    }

    private Component makeTablePanel(String label, JTable table)
    {
        JPanel panel = new JPanel( new BorderLayout() );
        JLabel l = new JLabel( label, JLabel.CENTER );
        Font f = l.getFont();
        // The title is drawn at one and a half times the default font size.
        l.setFont( f.deriveFont( f.getSize2D() * 1.5f ) );
        panel.add( l, BorderLayout.NORTH );
        table.setColumnSelectionAllowed( false );
        // Header dragging is off, so the columns keep the order they were built in.
        table.getTableHeader().setReorderingAllowed( false );
        panel.add( new JScrollPane( table ) );
        return panel;
    }
}
