package db;

import com.jgoodies.binding.list.IndirectListModel;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;

/** List Model wrapping a Hibernate query so it can interact with
 *  JGoodies' binding machinery. Includes methods to fetch a query from a
 *  Hibernate session and refresh the list when the database changes
 *  elsewhere.
 */
public abstract class HibernateQueryListModel <E> extends IndirectListModel<E> {
	private final Class<E> entity;

	public HibernateQueryListModel (Class<E> entity) {
		super();
		this.entity = entity;
	}

	/** User-modifiable part of the query */
	protected abstract void addCriteria (Criteria crit);

	/** Updates the list to match the query. Should be called whenever
	 *  the underlying data changes, including before the list is first
	 *  used.
	 */
	protected void updateList() {
		setList(fetchList());
	}

	/** Fetches the list from the database. */
	@Transactional
	private List<E> fetchList() {
		// A modal dialog inside another transaction of this thread can let a reload in: it joins.
		if (TransactionalAspect.getCurrentSession().getTransaction().isActive()) {
			return fetchListBody();
		}
		// transaction handling of TransactionalAspect
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			List<E> ret = fetchListBody();
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
			return ret;
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}

	private List<E> fetchListBody() {
        Session s= TransactionalAspect.getCurrentSession();
		Criteria q= s.createCriteria(entity);
		addCriteria(q);
		return q.list();
	}
}
