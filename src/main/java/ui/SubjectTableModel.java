/*
 * Presents the subject list as a table whose visible columns follow the subjectUI preference,
 * which can hide the ID column or the three name columns. Visible column numbers are mapped to
 * seven fixed logical columns for headers, cell values and sorting. Clicking a header sorts the
 * shared SubjectListModel by that column's property.
 */
package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import data.Prefs;
import data.SubjectInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;

public class SubjectTableModel
    extends AbstractTableAdapter<SubjectInfo>
    implements SortableTableModel
{
    protected static final String[] columnNames =
    {
        "Subject ID",
        "Last",
        "First",
        "Middle",
        "Birthdate",
        "Age",
        "Gender"
    };

    protected final SubjectListModel subjects;
    /**
     * Replaced on each subjectUI preference change; the column count and the column mapping read
     * it on every call.
     */
    protected Prefs.SubjectShow showPref = Prefs.SubjectShow.NAME;

    public SubjectTableModel( SubjectListModel subjects )
    {
        super(subjects);
        this.subjects = subjects;

        Prefs prefs = Prefs.getPrefs();
        prefs.addPropertyChangeListener( "subjectUI", new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent event )
                {
                    showPref = (Prefs.SubjectShow)event.getNewValue();
                    // The column count may change, so the table rebuilds its columns instead of
                    // only repainting cells.
                    fireTableStructureChanged();
                }
            });
        showPref = prefs.getSubjectUI();

        // Starts on Last when both IDs and names show, otherwise on the first visible column.
        sort( showPref.isShowName() && showPref.isShowID() ? 1 : 0 );
    }

    @Override
    public int getColumnCount()
    {
        // Seven columns, less one for a hidden ID and three for hidden names; e.g. with both
        // hidden only Birthdate, Age and Gender remain.
        int n = columnNames.length;
        if ( ! showPref.isShowID() )
        {
            n --;
        }
        if ( ! showPref.isShowName() )
        {
            n -= 3;
        }
        return n;
    }

    @Override
    public String getColumnName( int column )
    {
        return columnNames[ logicalColumn( column ) ];
    }

    /**
     * Maps a visible column to its index in columnNames; with ID hidden and names shown, visible 0
     * becomes 1 (Last), and with ID shown and names hidden, visible 1 becomes 4 (Birthdate).
     */
    private int logicalColumn( int column )
    {
        if ( ! showPref.isShowID() )
        {
            column ++;
        }
        if ( ! showPref.isShowName() && column > 0 )
        {
            column += 3;
        }
        return column;
    }

    protected static final DateFormat dateFmt =
        DateFormat.getDateInstance( DateFormat.SHORT );

    @Override
    public Object getValueAt( int row, int column )
    {
        SubjectInfo subject = getRow( row );

        switch( logicalColumn( column ) )
        {
            case 0:
                return subject.getSubject();

            case 1:
                return subject.getLastName();

            case 2:
                return subject.getFirstName();

            case 3:
                return subject.getMiddleName();

            case 4:
                return subject.getBirthDate() == null
                    ? ""
                    : dateFmt.format( subject.getBirthDate().getTime() );

            case 5:
                return SubjectInfo.ageString( subject.getAge() );

            case 6:
                return subject.isMale() ? "Male" : "Female";
        }
        // Reached only for a column outside the seven logical ones.
        return null;
    }

    @Override
    public void sort( int uiColumn )
    {
        switch( logicalColumn( uiColumn ) )
        {
            case 0:
                subjects.sort( "subject" );
                break;

            case 1:
                subjects.sort( "lastName" );
                break;

            case 2:
                subjects.sort( "firstName" );
                break;

            case 3:
                subjects.sort( "middleName" );
                break;

            // Age has no property of its own here and sorts by birth date, so clicking Age and
            // then Birthdate reverses the order.
            case 4:
            case 5:
                subjects.sort( "birthDate" );
                break;

            case 6:
                subjects.sort( "male" );
                break;
        }
    }
}
