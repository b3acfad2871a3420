/*
 * SessionInfo holds a subject, a calendar date and an int session number, and reports changes to
 * them as a bound bean. Each setter hands its value to a static advice method. That method looks
 * up the matching PropertyDescriptor through BeanEventAspect using a join-point static part built
 * in a static initializer. It then reads the old value through the getter, writes the field, and
 * fires a PropertyChangeEvent on the PropertyChangeSupport held in the field BeanEventAspect
 * introduces. Listener registration also delegates to BeanEventAspect, while getAge and same
 * derive their answers from the subject and date.
 */
package data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.aspectj.internal.lang.annotation.ajcITD;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class SessionInfo implements BoundBean {
	private Long sessionid;

	private SubjectInfo subject;

	private Calendar date;

	public SessionInfo() {
		// Runs BeanEventAspect's initialiser for the introduced support field; the setter advice
		// later fires every event through that field.
		BeanEventAspect.ajc$interFieldInit$data_BeanEventAspect$data_BoundBean$support(this);
	}

	public SubjectInfo getSubject() {
		return subject;
	}

	public void setSubject(SubjectInfo subject) {
		// The bean and target are both this, the value is passed twice (typed and as Object), and
		// the closure is null; all the work happens in setSubjectAdvice.
		setSubjectAdvice(this, subject, BeanEventAspect.aspectOf(), this, subject, null, setSubjectJoinPoint);
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		setDateAdvice(this, date, BeanEventAspect.aspectOf(), this, date, null, setDateJoinPoint);
	}

	private int session;

	public int getSession() {
		return this.session;
	}

	public void setSession(int session) {
		// The int is boxed with Conversions.intObject because the advice carries the new value as
		// an Object for the event, then unboxes it again before assigning.
		setSessionAdvice(this, session, BeanEventAspect.aspectOf(), this, Conversions.intObject(session), null,
				setSessionJoinPoint);
	}

	/**
	 * Asks the subject for its age as of this session's date, so the subject must be set first or
	 * this throws NullPointerException.
	 */
	public double getAge() {
		return subject.getAge(date);
	}

	// Two sessions are the same when the subjects share a birth date and the
	// session dates match to the second.
	public boolean same(SessionInfo other) {
		// did the person was born on the same day?
		if (!this.subject.getBirthDate().equals(other.subject.getBirthDate())) {
			return false;
		}

		// same session time, compared to the second
		long tthis = this.date.getTimeInMillis();
		// Both sessions need a non-null subject, birth date and date here, or a
		// NullPointerException is thrown.
		long tother = other.date.getTimeInMillis();
		// Integer division truncates to whole seconds: 12345100 and 12345900 ms both give 12345
		// and match, while 12345900 and 12346000 give 12345 and 12346 and differ despite being 100
		// ms apart.
		if (( tthis / 1000) != ( tother / 1000 )) {
			return false;
		}
		
		return true;
	}

	// BoundBean support field introduced by BeanEventAspect
	public transient PropertyChangeSupport ajc$interField$data_BeanEventAspect$data_BoundBean$support;

	/**
	 * This accessor pair is how the aspect reads and replaces the support object; the field is
	 * transient, so Java serialization skips it.
	 */
	public PropertyChangeSupport ajc$interFieldGet$data_BeanEventAspect$data_BoundBean$support() {
		return ajc$interField$data_BeanEventAspect$data_BoundBean$support;
	}

	public void ajc$interFieldSet$data_BeanEventAspect$data_BoundBean$support(PropertyChangeSupport support) {
		ajc$interField$data_BeanEventAspect$data_BoundBean$support = support;
	}

	// ajc synthesis for classic point-cut

	private static final void assignSubject(SessionInfo info, SubjectInfo subject) {
		// Writes the field directly, because calling setSubject here would re-enter the advice.
		info.subject = subject;
	}

	private static final JoinPoint.StaticPart setSubjectJoinPoint;

	static {
		try {
			Factory factory = new Factory("SessionInfo.java", Class.forName("data.SessionInfo"));
			// The static part describes setSubject's execution (public, one SubjectInfo parameter
			// named subject, void); its MethodSignature is what the advice passes to findProperty
			// to locate the descriptor.
			setSubjectJoinPoint = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "setSubject", "data.SessionInfo", "data.SubjectInfo:",
							"subject:", "", "void"), 17);
		} catch (Throwable thrown) {
			// A failing Class.forName is rethrown unchanged through sneakyThrow, so loading the
			// class fails.
			throw sneakyThrow(thrown);
		}
	}

	// Reads the old value, assigns the new one and fires a property change event
	private static final void setSubjectAdvice(
			SessionInfo bean,
			SubjectInfo newValue,
			BeanEventAspect aspect,
			final BoundBean target,
			final Object newValue_,
			AroundClosure ajc_closure,
			JoinPoint.StaticPart setSubjectJoinPoint) {
		// A null descriptor means no bean property matches the setter: no old value is read and no
		// event is fired, but the field is still assigned.
		Object ajc_beanPropertyDesc = BeanEventAspect
				.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect,
						(MethodSignature) setSubjectJoinPoint.getSignature());
		Object oldValue = null;
		Method ajc_getReadMethod;
		if (ajc_beanPropertyDesc == null
				|| (ajc_getReadMethod = ((PropertyDescriptor) ajc_beanPropertyDesc).getReadMethod()) == null) {
		} else {
			try {
				// The getter runs before the assignment so the event carries the previous value; a
				// getter that throws leaves oldValue null.
				oldValue = ajc_getReadMethod.invoke(target);
			} catch (InvocationTargetException invocationTargetException) {
			} catch (IllegalAccessException illegalAccessException) {
				// IllegalAccessException is wrapped unchecked because the setter declares no
				// checked exceptions.
				throw new RuntimeException(illegalAccessException);
			}
		}
		AroundClosure ajc_prevClosure = ajc_closure;
		assignSubject((SessionInfo) target, (SubjectInfo) newValue_);
		if (ajc_beanPropertyDesc != null) {
			// PropertyChangeSupport skips the event when old and new values are equal and
			// non-null, so setting the same subject twice notifies listeners once.
			BeanEventAspect.
			ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(
					target).firePropertyChange(
					((PropertyDescriptor) ajc_beanPropertyDesc).getName(),
					oldValue, newValue_);
		}
		return;
	}

	private static final void assignDate(SessionInfo info, Calendar date) {
		// Only the Calendar reference is stored, so mutating that Calendar later changes this
		// session's date without firing an event.
		info.date = date;
	}

	private static final JoinPoint.StaticPart setDateJoinPoint;

	static {
		try {
			Factory factory = new Factory("SessionInfo.java",
					Class.forName("data.SessionInfo"));
			// Built like the setSubject static part, but describing setDate with one Calendar
			// parameter named date.
			setDateJoinPoint = factory.makeSJP("method-execution", factory
					.makeMethodSig("1", "setDate", "data.SessionInfo",
							"java.util.Calendar:", "date:", "", "void"),
					27);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static final void setDateAdvice(
			SessionInfo bean,
			Calendar newValue,
			BeanEventAspect aspect,
			final BoundBean target,
			final Object newValue_,
			AroundClosure ajc_closure,
			JoinPoint.StaticPart setDateJoinPoint) {
		// Same sequence as setSubjectAdvice: find the descriptor, read the old date, assign, then
		// fire with the descriptor's name.
		Object ajc_beanPropertyDesc = BeanEventAspect
				.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect,
						(MethodSignature) setDateJoinPoint.getSignature());
		Object oldValue = null;
		Method ajc_getReadMethod;
		if (ajc_beanPropertyDesc == null
				|| (ajc_getReadMethod = ((PropertyDescriptor) ajc_beanPropertyDesc).getReadMethod()) == null) {
		} else {
			try {
				oldValue = ajc_getReadMethod.invoke(target);
			} catch (InvocationTargetException invocationTargetException) {
			} catch (IllegalAccessException illegalAccessException) {
				throw new RuntimeException(illegalAccessException);
			}
		}
		AroundClosure ajc_prevClosure = ajc_closure;
		assignDate((SessionInfo) target, (Calendar) newValue_);
		if (ajc_beanPropertyDesc != null) {
			BeanEventAspect.
			ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(
					target).firePropertyChange(
					((PropertyDescriptor) ajc_beanPropertyDesc).getName(),
					oldValue, newValue_);
		}
		return;
	}

	private static final void assignSession(SessionInfo info, int session) {
		// Writes the int field directly so the advice does not recurse through setSession.
		info.session = session;
	}

	private static final JoinPoint.StaticPart setSessionJoinPoint;

	static {
		try {
			Factory factory = new Factory("SessionInfo.java",
					Class.forName("data.SessionInfo"));
			setSessionJoinPoint = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "setSession",
							"data.SessionInfo", "int:", "session:", "",
							"void"), 37);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static final void setSessionAdvice(
			SessionInfo bean,
			int newValue,
			BeanEventAspect aspect,
			final BoundBean target,
			final Object newValue_,
			AroundClosure ajc_closure,
			JoinPoint.StaticPart setSessionJoinPoint) {
		Object ajc_beanPropertyDesc = BeanEventAspect
				.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect,
						(MethodSignature) setSessionJoinPoint.getSignature());
		Object oldValue = null;
		Method ajc_getReadMethod;
		if (ajc_beanPropertyDesc == null
				|| (ajc_getReadMethod = ((PropertyDescriptor) ajc_beanPropertyDesc).getReadMethod()) == null) {
		} else {
			try {
				// Method.invoke boxes the int getter result, so both event values are Integers:
				// going from 2 to 3 fires with old 2 and new 3, while setting 3 again fires
				// nothing because the Integers are equal.
				oldValue = ajc_getReadMethod.invoke(target);
			} catch (InvocationTargetException invocationTargetException) {
			} catch (IllegalAccessException illegalAccessException) {
				throw new RuntimeException(illegalAccessException);
			}
		}
		AroundClosure ajc_prevClosure = ajc_closure;
		// Conversions.intValue unboxes the Object copy of the value back to the int field.
		assignSession((SessionInfo) target, Conversions
				.intValue(newValue_));
		if (ajc_beanPropertyDesc != null) {
			BeanEventAspect.
			ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(
					target).firePropertyChange(
					((PropertyDescriptor) ajc_beanPropertyDesc).getName(),
					oldValue, newValue_);
		}
		return;
	}

	/**
	 * Each of these four methods is a BoundBean interface method supplied by BeanEventAspect and
	 * forwards this with its arguments; the variants that take a name limit the listener to that
	 * one property.
	 */
	@ajcITD(targetType = "data.BoundBean", name = "addPropertyChangeListener", modifiers = 1)
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this,listener);
	}

	@ajcITD(targetType = "data.BoundBean", name = "addPropertyChangeListener", modifiers = 1)
	public void addPropertyChangeListener(String name,
			PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this,name, listener);
	}

	@ajcITD(targetType = "data.BoundBean", name = "removePropertyChangeListener", modifiers = 1)
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this,listener);
	}

	@ajcITD(targetType = "data.BoundBean", name = "removePropertyChangeListener", modifiers = 1)
	public void removePropertyChangeListener(String name,
			PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this,name, listener);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchecked; returning
		// RuntimeException lets callers write throw sneakyThrow(...), which tells the compiler the
		// static block ends there and the final field is definitely assigned.
		throw (T) thrown;
	}
}
