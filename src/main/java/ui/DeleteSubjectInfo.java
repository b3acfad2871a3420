package ui;

import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import javax.swing.JOptionPane;

import org.hibernate.Session;

public class DeleteSubjectInfo {

    /**
     * Deletes only on OK; Cancel or closing the dialog returns false.
     */
    public static boolean confirm( SubjectInfo subject ) {
	int result = JOptionPane.showConfirmDialog(
	    null,
	    "Are you sure you want to delete "+subject.getName()+
		" and all their test data?",
	    "Delete Subject",
	    JOptionPane.OK_CANCEL_OPTION
	) ;
	if( result != JOptionPane.OK_OPTION ) return false ;
	
	deleteSubject( subject ) ;

	return true ;
    }

    /**
     * The delete runs in one transaction. A failure runs the after-throwing handling and is
     * rethrown to the caller.
     */
    @Transactional
    private static void deleteSubject( SubjectInfo subject ) {
	// transaction handling of TransactionalAspect
	try {
	    TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f() ;
	    Session session = db.TransactionalAspect.getCurrentSession() ;
	    // Removing the subject is said to remove all their test data; this relies on the mapping
	    // cascading the delete, so the subject is loaded afresh with the sessions it has now.
	    session.delete(session.get(SubjectInfo.class, subject.getId())) ;
	    TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f() ;
	} catch( Throwable e ) {
	    TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f() ;
	    throw e ;
	}
    }
}
