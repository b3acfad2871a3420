/*
 * Keeps the list of session records for whichever subject a value model currently holds, ordered
 * by date. The list is refreshed when that held value changes, when the shared subject/test model
 * reports a test change for that same subject, and on any subject change.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SessionInfo;
import data.SubjectInfo;

import db.HibernateQueryListModel;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class SessionListModel
    extends HibernateQueryListModel<SessionInfo>
    implements SubjectTestListener
{
    private final ValueModel subject;

    public SessionListModel( ValueModel subject )
    {
        super( SessionInfo.class );

        this.subject = subject;
        // Only changes of the holder's "value" property trigger a refresh, so each new selection
        // requeries the sessions.
        subject.addValueChangeListener( new PropertyChangeListenerProxy( "value",
            new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent e )
                {
                    updateList();
                }
            } ) );
        
        // Fills the list once for the subject already held, since no change event has fired yet.
        updateList();
        
        SubjectTestModel.getInstance().addListener( this );
    }

    @Override
    protected void addCriteria( Criteria criteria )
    {
        criteria.add( Restrictions.eq( "subject", subject.getValue() ) )
           .addOrder( Order.asc( "date" ) );
    }

    @Override
    public void fireTestsChanged( SubjectInfo subject )
    {
        // A test change for any other subject leaves this list alone.
        if ( subject.equals( this.subject.getValue() ) )
        {
            updateList();
        }
    }

    @Override
    public void fireSubjectsChanged()
    {
        updateList();
    }
}
