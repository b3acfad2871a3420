package db;

import data.SessionInfo;
import data.SubjectInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

/** Hibernate interceptor that notes which subjects and sessions a transaction saves, changes or
 *  deletes, and tells the listeners once it has committed, on the Swing event thread.
 */
@SuppressWarnings("serial")
public class SubjectTestModel extends EmptyInterceptor {
	private static final SubjectTestModel instance= new SubjectTestModel();

	// Weak, so that list models of closed frames stop listening.
	private final Set<SubjectTestListener> listeners=
		Collections.newSetFromMap(new WeakHashMap<SubjectTestListener, Boolean>());

	/** Changes of the transaction running on this thread. */
	private static class Changes {
		boolean subjects;
		final List<SubjectInfo> tests= new ArrayList<SubjectInfo>();
	}
	/**
	 * One interceptor serves every thread, so each thread's running transaction collects its
	 * changes in its own Changes.
	 */
	private final ThreadLocal<Changes> changes= new ThreadLocal<Changes>() {
		protected Changes initialValue() {
			return new Changes();
		}
	};

	private SubjectTestModel() {
	}

	public static SubjectTestModel getInstance() {
		return instance;
	}

	public synchronized void addListener(SubjectTestListener l) {
		listeners.add(l);
	}

	/**
	 * A subject change only sets a flag. A session change notes the subject in its state once,
	 * compared with equals. A null state notes nothing.
	 */
	private void changed(Object entity, Object[] state, String[] names) {
		Changes c= changes.get();
		if (entity instanceof SubjectInfo) {
			c.subjects= true;
		} else if (entity instanceof SessionInfo && state != null) {
			for (int i= 0; i < names.length; i++) {
				if ("subject".equals(names[i]) && state[i] instanceof SubjectInfo
						&& !c.tests.contains(state[i])) {
					c.tests.add((SubjectInfo) state[i]);
				}
			}
		}
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
		changed(entity, state, names);
		// false tells Hibernate the state array was not modified.
		return false;
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] state, Object[] previousState,
			String[] names, Type[] types) {
		changed(entity, state, names);
		// A session moved to another subject changes the old subject's sessions too.
		changed(entity, previousState, names);
		return false;
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
		changed(entity, state, names);
	}

	@Override
	public void afterTransactionCompletion(Transaction tx) {
		final Changes c= changes.get();
		// Removed before the commit check, so the changes of a rolled-back transaction never carry
		// into the next one on this thread.
		changes.remove();
		if (!tx.wasCommitted() || (!c.subjects && c.tests.isEmpty())) {
			return;
		}
		// Later, so that listeners query in a transaction of their own.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List<SubjectTestListener> ls;
				synchronized (SubjectTestModel.this) {
					// Copied under the lock, so addListener on another thread, or a listener that
					// adds one, can't disturb the iteration.
					ls= new ArrayList<SubjectTestListener>(listeners);
				}
				for (SubjectTestListener l : ls) {
					if (c.subjects) {
						l.fireSubjectsChanged();
					}
					for (SubjectInfo s : c.tests) {
						l.fireTestsChanged(s);
					}
				}
			}
		});
	}
}
