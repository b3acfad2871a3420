package data;

import db.Transactional;
import db.TransactionalAspect;

import org.hibernate.Session;

/**
 * The stored form of a TovaEvent, one row each, that TestEvents refer to. Its code is the
 * TovaEvent's serial code.
 */
public class EventType {
	private String code;
	private String description;

	@SuppressWarnings("unused")
	private EventType() {} // For Hibernate

	private EventType(TovaEvent event) {
		code = event.getCode();
		description = event.getDescription();
	}

	/** True for an EventType or a TovaEvent of the same code. */
	@Override
	public boolean equals(Object other) {
		// Also matches a TovaEvent by its code. The hash is the code's, so equal EventTypes hash
		// alike.
		if (other instanceof TovaEvent) return code.equals(((TovaEvent) other).getCode());
		return other instanceof EventType && code.equals(((EventType) other).code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		// Wherever an EventType is shown as text, its description appears.
		return description;
	}

	/**
	 * Stores a row for every TovaEvent that has none yet: all of them on a new database.
	 */
	@Transactional
	public static void initTable() {
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			Session session = TransactionalAspect.getCurrentSession();
			for (TovaEvent event : TovaEvent.values()) {
				// The code is the row's key. An existing row is left as it is, even if the event's
				// description has changed, so calling this again adds only new events.
				if (session.get(EventType.class, event.getCode()) == null) {
					session.save(new EventType(event));
				}
			}
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}
}
