/*
 * Holds the subject list shown to the user, filtered by a search term and ordered by one property.
 * Setting a term or choosing a sort property rebuilds the stored restriction or order and calls
 * updateList, and addCriteria adds both to the query. It registers with the shared subject/test
 * model and refreshes on subject changes.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.HibernateQueryListModel;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.util.Calendar;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

import util.DateParser;

public class SubjectListModel
    extends HibernateQueryListModel<SubjectInfo>
    implements SubjectTestListener
{
    /**
     * Null means no search filter; only setSearchTerm replaces it.
     */
    private Criterion criteria;
    private String sortProperty;
    private boolean reverse;

    public SubjectListModel()
    {
        super( SubjectInfo.class );

        SubjectTestModel.getInstance().addListener( this );
    }

    @Override
    protected void addCriteria( Criteria criteria )
    {
        if ( this.criteria != null )
        {
            criteria.add( this.criteria );
        }
        if ( reverse )
        {
            criteria.addOrder( Order.desc( sortProperty ) );
        }
        else
        {
            criteria.addOrder( Order.asc( sortProperty ) );
        }
    }

    /**
     * Choosing the same property again flips the direction, and a new property starts ascending;
     * e.g. lastName, lastName, firstName gives descending lastName and then ascending firstName.
     */
    public void sort( String propertyName )
    {
        if ( propertyName.equals( sortProperty ) )
        {
            reverse = ! reverse;
        }
        else
        {
            reverse = false;
        }
        sortProperty = propertyName;
        updateList();
    }

    public void setSearchTerm( String term )
    {
        this.criteria = createCriteria( term );
        updateList();
    }

    private static Criterion createCriteria( String term )
    {
        // If term is null or empty, no criteria
        if ( term == null )
        {
            return null;
        }
        term = term.trim();
        if ( term.length() == 0 )
        {
            return null;
        }

        // Try to parse it as a date
        Calendar date = DateParser.parse( term );
        if ( date != null )
        {
            // The window runs from the parsed value to the same value one day later, and between
            // includes both ends.
            Calendar end = (Calendar) date.clone();
            end.add( Calendar.DATE, 1 );
            DetachedCriteria subselect = DetachedCriteria.forClass( SessionInfo.class )
                .setProjection( Projections.property( "subject" ) )
                .add( Restrictions.between( "date", date, end ) );

            // Matches subjects born on exactly that value, or with any session in the window; a
            // term that parses as a date is never searched as a name or ID.
            return Restrictions
                .disjunction()
                .add( Restrictions.eq( "birthDate", date ) )
                .add( Subqueries.propertyIn( "subjectid", subselect ) );
        }

        // Otherwise look for text in name
        Junction or = Restrictions
            .disjunction()
            .add( Restrictions.ilike( "lastName", term, MatchMode.ANYWHERE ) )
            .add( Restrictions.ilike( "firstName", term, MatchMode.ANYWHERE ) )
            .add( Restrictions.ilike( "middleName", term, MatchMode.ANYWHERE ) );

        // If it parses to an integer, it may be an ID number
        try
        {
            // A numeric term such as 42 matches subject 42 as well as names containing "42"; any
            // other term keeps only the three case-insensitive substring matches.
            or.add( Restrictions.eq( "subject", Integer.parseInt( term ) ) );
        }
        catch ( NumberFormatException ex )
        {
            // no-op - was not an ID number
        }

        return or;
    }

    @Override
    public void fireSubjectsChanged()
    {
        updateList();
    }

    @Override
    public void fireTestsChanged( SubjectInfo subject )
    {
        // no-op
    }
}
