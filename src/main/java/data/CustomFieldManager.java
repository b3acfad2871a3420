package data;

import db.Transactional;
import db.TransactionalAspect;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * The custom subject fields, kept in the database. Each call runs in a transaction of its own.
 */
public class CustomFieldManager {

	/** Names of the fields, in the order they were added. */
	@Transactional
	@SuppressWarnings("unchecked")
	public List<String> fieldNames() {
		try {
			// before runs first. A normal exit calls afterReturning; any Throwable calls
			// afterThrowing and is rethrown unchanged.
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			List<String> names = TransactionalAspect.getCurrentSession()
					.createQuery("select f.name from data.FieldDef f order by f.fieldid").list();
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return names;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			// Rethrowing Throwable needs no throws clause because the body throws only unchecked
			// exceptions. A call that throws a checked one would have to be declared.
			throw throwable;
		}
	}

	/** Adds a field of this name unless there is one. */
	@Transactional
	public void addField(String name) {
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			// The lookup and the save share one transaction, so adding an existing name does
			// nothing.
			if (find(name) == null) {
				TransactionalAspect.getCurrentSession().save(new FieldDef(name));
			}
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	/** Removes the field and every subject's value of it. */
	@Transactional
	public void removeField(String name) {
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			FieldDef field = find(name);
			if (field != null) {
				Session session = TransactionalAspect.getCurrentSession();
				// The values go first so that no SUBJECTFIELDS row is left with the deleted
				// FIELDID. The name is bound as a parameter, not pasted into the SQL.
				session.createSQLQuery("delete from SUBJECTFIELDS where FIELDID in"
						+ " (select FIELDID from FIELDDEFS where NAME = ?)").setString(0, name).executeUpdate();
				session.delete(field);
			}
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	/** The field of this name, or null when there is none. */
	@Transactional
	public FieldDef getFieldDef(String name) {
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			FieldDef field = find(name);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return field;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	/**
	 * Uses the caller's current session, so it is called only inside the advised methods.
	 * uniqueResult throws when more than one row matches; addField keeps names unique.
	 */
	private static FieldDef find(String name) {
		return (FieldDef) TransactionalAspect.getCurrentSession().createCriteria(FieldDef.class)
				.add(Restrictions.eq("name", name)).uniqueResult();
	}
}
