/*
 * Asks the user to confirm deleting one test and, on OK, deletes it inside a transaction.
 * TransactionalAspect hooks run before the body, after it returns, or after it throws.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import javax.swing.JOptionPane;

import org.hibernate.LockMode;
import org.hibernate.Session;

public class DeleteTestInfo {

    /**
     * Same confirmation rule as DeleteSubjectInfo: only OK deletes.
     */
    public static boolean confirm( SessionInfo test ) {
	int result = JOptionPane.showConfirmDialog(
	    null,
	    "Are you sure you want to delete "+
		test.getSubject().getName()+
		"'s test from "+test.getDate().getTime(),
	    "Delete Test",
	    JOptionPane.OK_CANCEL_OPTION
	) ;
	if( result != JOptionPane.OK_OPTION ) return false ;
	
	deleteTest( test ) ;

	return true ;
    }

    @Transactional
    private static void deleteTest( SessionInfo test ) {
	// transaction handling of TransactionalAspect
	try {
	    TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f() ;
	    Session session = db.TransactionalAspect.getCurrentSession() ;
	    SubjectInfo subjectInfo = test.getSubject() ;
	    // Locks the subject row with LockMode.UPGRADE before changing its sessions, so concurrent
	    // transactions cannot change the subject until this one ends.
	    session.lock(subjectInfo,LockMode.UPGRADE);
	    // The test is removed from the subject's in-memory collection before the delete, so that
	    // collection no longer holds the deleted entity.
	    subjectInfo.getSessions().remove(test) ;
	    session.delete(test) ;
	    TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f() ;
	} catch( Throwable e ) {
	    // The failure hook runs first, and then the throwable is rethrown unchanged.
	    TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f() ;
	    throw e ;
	}
    }
}
