/*
 * Holds one test's settings and its raw event log, and converts between that log and a
 * per-interval list of Response objects. Each public setter passes its value, boxed where needed,
 * to a private static advice method. That method looks up the property through BeanEventAspect,
 * reads the old value through the getter, writes the field through a store helper, then fires a
 * property change on the bean's support object. The nine event-type fields are static and shared
 * by every instance; loadEventTypes or setEventTypes must fill them before responsesToEvents runs,
 * or it writes events whose type is null. getResponses, getHalf, blocks and getTypes all rebuild
 * responses from the stored events using the pattern from TestPattern.getForTest, while
 * setResponses turns responses back into events and stores those.
 */
package data;

import db.Transactional;
import db.TransactionalAspect;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * A representation of the meta-data belonging to a test.
 */
@SuppressWarnings({ "CastToConcreteClass", "SwitchStatementWithoutDefaultBranch" })
public class TestInfo extends SessionInfo {
	// Join points for the property-change advice around each setter.
	private static final JoinPoint.StaticPart commentsJoinPoint;
	private static final JoinPoint.StaticPart errorsJoinPoint;
	private static final JoinPoint.StaticPart formatJoinPoint;
	private static final JoinPoint.StaticPart heightJoinPoint;
	private static final JoinPoint.StaticPart isiJoinPoint;
	private static final JoinPoint.StaticPart medicationsJoinPoint;
	private static final JoinPoint.StaticPart onTimeJoinPoint;
	private static final JoinPoint.StaticPart offTimeJoinPoint;
	private static final JoinPoint.StaticPart serialJoinPoint;
	private static final JoinPoint.StaticPart testerJoinPoint;
	private static final JoinPoint.StaticPart versionJoinPoint;
	private static final JoinPoint.StaticPart testTypeJoinPoint;
	private static final JoinPoint.StaticPart visualJoinPoint;
	private static final JoinPoint.StaticPart weightJoinPoint;
	private static final JoinPoint.StaticPart eventsJoinPoint;
	private static final JoinPoint.StaticPart responsesJoinPoint;

	static {
		// Builds one static join point per setter, carrying the setter's name, declaring type,
		// parameter type and name, and return type; each advice method reads this signature to
		// find the bean property it is changing.
		Factory factory = new Factory("TestInfo.java", TestInfo.class);
		commentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setComments", "data.TestInfo", "java.lang.String:", "comments:", "", "void"), 29);
		errorsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setErrors", "data.TestInfo", "java.util.List:", "errors:", "", "void"), 39);
		formatJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setFormat", "data.TestInfo", "int:", "format:", "", "void"), 49);
		heightJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setHeight", "data.TestInfo", "double:", "height:", "", "void"), 59);
		isiJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setIsi", "data.TestInfo", "int:", "isi:", "", "void"), 69);
		medicationsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setMedications", "data.TestInfo", "java.util.List:", "medications:", "", "void"), 79);
		onTimeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOnTime", "data.TestInfo", "int:", "onTime:", "", "void"), 89);
		offTimeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOffTime", "data.TestInfo", "int:", "offTime:", "", "void"), 99);
		serialJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSerial", "data.TestInfo", "java.lang.String:", "serial:", "", "void"), 109);
		testerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setTester", "data.TestInfo", "java.lang.String:", "tester:", "", "void"), 119);
		versionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVersion", "data.TestInfo", "java.lang.String:", "version:", "", "void"), 129);
		testTypeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setTestType", "data.TestInfo", "short:", "type:", "", "void"), 139);
		visualJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setVisual", "data.TestInfo", "boolean:", "visual:", "", "void"), 150);
		weightJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setWeight", "data.TestInfo", "double:", "weight:", "", "void"), 161);
		eventsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setEvents", "data.TestInfo", "java.util.List:", "events:", "", "void"), 171);
		responsesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setResponses", "data.TestInfo", "java.util.List:", "responses:", "", "void"), 187);
	}

	// Plain text properties; like every field here, they change through their setter so that
	// listeners are notified.
	private String tester;
	private String serial;
	private String version;
	private int format;
	// Timing settings kept as whole numbers; eventsToResponses and responsesToEvents multiply them
	// by 1000 to reach the scale of TestEvent times.
	private int isi;
	private int onTime;
	private int offTime;
	private double height, weight;
	// Compared against AUDITORY, VISUAL and AV; only VISUAL makes isVisual return true.
	private short testType;
	private String comments;
	// Starts as an empty list, so getMedications returns non-null on a new instance until a null
	// is set.
	private List<Medication> medications = new ArrayList<Medication>();
	// Has no default, so getResponses, getHalf, blocks and getTypes need setEvents or setResponses
	// to have run first, because eventsToResponses iterates this list.
	private List<TestEvent> events;
	private List<String> errors = new ArrayList<String>();
	// Shared across all instances and written only by setEventTypes; responsesToEvents reads them
	// to label the events it creates.
	private static EventType v_off, v_target, v_nonTarget, a_off, a_target, a_nonTarget, response, error, interrupt;

	// The values that testType holds; storeVisual maps a boolean onto the first two.
	public static short AUDITORY = 0, VISUAL = 1, AV = 2;

	// Leaves every field at its declared default; events stays null and the static event types are
	// untouched.
	public TestInfo() {
	}

	// Passes this object both as the owner and as the bean to notify, with no closure, so all
	// property logic happens in setCommentsAdvice.
	public void setComments(String comments) {
		String value = comments;
		setCommentsAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, commentsJoinPoint);
	}

	public String getComments() {
		return comments;
	}

	public void setErrors(List<String> errors) {
		List value = errors;
		setErrorsAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, errorsJoinPoint);
	}

	// Returns the stored list itself, so edits made through it change this object without any
	// property-change event.
	public List<String> getErrors() {
		return errors;
	}

	// The value is boxed with Conversions.intObject because the advice takes the new value as an
	// Object, which it both stores after unboxing and sends in the change event.
	public void setFormat(int format) {
		int value = format;
		setFormatAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.intObject(value), null, formatJoinPoint);
	}

	public int getFormat() {
		return format;
	}

	public void setHeight(double height) {
		double value = height;
		setHeightAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.doubleObject(value), null, heightJoinPoint);
	}

	public double getHeight() {
		return height;
	}

	public void setIsi(int isi) {
		int value = isi;
		setIsiAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.intObject(value), null, isiJoinPoint);
	}

	public int getIsi() {
		return isi;
	}

	public void setMedications(List<Medication> medications) {
		List value = medications;
		setMedicationsAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, medicationsJoinPoint);
	}

	public List<Medication> getMedications() {
		return medications;
	}

	public void setOnTime(int onTime) {
		int value = onTime;
		setOnTimeAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.intObject(value), null, onTimeJoinPoint);
	}

	public int getOnTime() {
		return onTime;
	}

	public void setOffTime(int offTime) {
		int value = offTime;
		setOffTimeAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.intObject(value), null, offTimeJoinPoint);
	}

	public int getOffTime() {
		return offTime;
	}

	public void setSerial(String serial) {
		String value = serial;
		setSerialAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, serialJoinPoint);
	}

	public String getSerial() {
		return serial;
	}

	public void setTester(String tester) {
		String value = tester;
		setTesterAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, testerJoinPoint);
	}

	public String getTester() {
		return tester;
	}

	public void setVersion(String version) {
		String value = version;
		setVersionAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, versionJoinPoint);
	}

	public String getVersion() {
		return version;
	}

	// The type decides which event types responsesToEvents emits, through isVisual.
	public void setTestType(short type) {
		short value = type;
		setTestTypeAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.shortObject(value), null, testTypeJoinPoint);
	}

	public short getTestType() {
		return testType;
	}

	// Maps true to VISUAL and false to AUDITORY, so AV cannot be set through this method.
	@Deprecated
	public void setVisual(boolean visual) {
		boolean value = visual;
		setVisualAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.booleanObject(value), null, visualJoinPoint);
	}

	// True only when testType is VISUAL; both AUDITORY and AV give false.
	@SuppressWarnings("deprecation")
	@Deprecated
	public boolean isVisual() {
		if (testType == VISUAL) return true;
		else return false;
	}

	public void setWeight(double weight) {
		double value = weight;
		setWeightAdvice(this, value, BeanEventAspect.aspectOf(), this, Conversions.doubleObject(value), null, weightJoinPoint);
	}

	public double getWeight() {
		return weight;
	}

	public void setEvents(List<TestEvent> events) {
		List value = events;
		setEventsAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, eventsJoinPoint);
	}

	// May be null on a new instance; returns the stored list itself, not a copy.
	public List<TestEvent> getEvents() {
		return events;
	}

	// Integer division gives the responses per section, and any remainder is dropped: for example
	// 10 intervals over 3 sections gives 3. A section count of zero would throw
	// ArithmeticException.
	public int getBlockLength() {
		TestPattern pattern = TestPattern.getForTest(this);
		return pattern.size() / pattern.sections();
	}

	// Stores no field of its own; the advice converts the responses to events and calls setEvents,
	// so listeners see an events change before the responses change.
	public void setResponses(List<Response> responses) {
		List value = responses;
		setResponsesAdvice(this, value, BeanEventAspect.aspectOf(), this, value, null, responsesJoinPoint);
	}

	// A linear search matching each loaded EventType to a TovaEvent through equals. When none
	// matches it throws with the event's code and description, so setEventTypes fails as soon as
	// one needed type is absent.
	private static EventType findEvent(List<EventType> events, TovaEvent t) {
		for (EventType e : events)
			if (e.equals(t))
				return e;
		throw new RuntimeException("Unknown test event: " + t.getCode() + " - " + t.getDescription());
	}

	/**
	 * Load the transient global info on EventTypes from the DB.
	 */
	@Transactional
	public static void loadEventTypes() {
		// Runs TransactionalAspect's before hook, then the query, then its after-returning hook;
		// on any throwable it runs the after-throwing hook and rethrows the same throwable.
		try {
			TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
			// Loads every EventType row through the current session's criteria query before
			// handing the list to setEventTypes.
			List<EventType> eventTypes = TransactionalAspect.getCurrentSession().createCriteria(EventType.class).list();
			setEventTypes(eventTypes);
			TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
		} catch (Throwable throwable) {
			TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
			throw throwable;
		}
	}


	// Assigns the nine shared types in order; if one lookup throws, the types assigned before it
	// keep their new values and the rest keep their old ones.
	public static void setEventTypes(List<EventType> events) {
		v_off = findEvent(events, TovaEvent.TOVA_VISUAL_FOCUS);
		v_target = findEvent(events, TovaEvent.TOVA_VISUAL_TARGET);
		v_nonTarget = findEvent(events, TovaEvent.TOVA_VISUAL_NONTARGET);
		a_off = findEvent(events, TovaEvent.TOVA_AUDITORY_OFF);
		a_target = findEvent(events, TovaEvent.TOVA_AUDITORY_TARGET);
		a_nonTarget = findEvent(events, TovaEvent.TOVA_AUDITORY_NONTARGET);
		response = findEvent(events, TovaEvent.TOVA_SWITCH1_DOWN);
		error = findEvent(events, TovaEvent.TOVA_ERROR);
		interrupt = findEvent(events, TovaEvent.TOVA_STOP);
	}

	/**
	 * Convert the raw event data to a proper response list.
	 *
	 * @return a list of Response objects
	 */
	public List<Response> getResponses() {
		// Rebuilt from the events on every call, so each call returns a new list and later changes
		// to it do not touch the stored events.
		return eventsToResponses(getEvents());
	}

	// Walks the events in order and splits them into windows one ISI long, starting at time zero.
	// Each window becomes a Response holding its interrupt flag, error flag and the switch-press
	// times measured from stimulus onset.
	public List<Response> eventsToResponses(List<TestEvent> events) {
		TestPattern pattern = TestPattern.getForTest(this);
		List<Response> responses = new ArrayList<Response>();

		Iterator<TestEvent> it = events.iterator();
		// Scaled by 1000 so they compare directly with TestEvent times, which responsesToEvents
		// also writes on this scale.
		long isiTime = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;

		long time = 0;
		int isi = 0;
		boolean interrupt = false;
		boolean error = false;
		List<Integer> times = new ArrayList<Integer>();
		// Assumes events are in time order, because a window is closed as soon as any event
		// reaches its end.
		while (it.hasNext()) {
			TestEvent e = it.next();
			EventType t = e.getEvent();

			// An event at or past the window end closes the current window. For example, with isi
			// 2000 the first window ends at 2,000,000, so an event at 2,150,000 stores the first
			// Response and moves time to 2,000,000.
			if (e.getTime() >= time + isiTime) {
				responses.add(new Response(interrupt, error, times));
				error = false;
				interrupt = false;
				times = new ArrayList<Integer>();

				isi++;
				time += isiTime;
			}

			// Continuing that example with onTime 100, a press at 2,150,000 records (2,150,000 -
			// 2,000,000 - 100,000) / 1000 = 50. A press before onset gives a negative value, and
			// the division truncates toward zero.
			if (t.equals(TovaEvent.TOVA_SWITCH1_DOWN))
				times.add((int) ((e.getTime() - time - onTime) / 1000));
			else if (t.equals(TovaEvent.TOVA_STOP))
				interrupt = true;
			else if (t.equals(TovaEvent.TOVA_ERROR))
				error = true;
		}
		// The window still open when the events run out is added here on the first pass, but only
		// while isi is below pattern.size(). Any further passes add empty Responses, so the result
		// has at least pattern.size() entries.
		for (; isi < pattern.size(); isi++) {
			responses.add(new Response(interrupt, error, times));
			error = false;
			interrupt = false;
			times = new ArrayList<Integer>();
		}
		return responses;
	}

	// Keeps an offset inside its own window, in the range 0 to isi - 1. With isi 2,000,000, an
	// offset of -50,000 becomes 0 and 2,500,000 becomes 1,999,999, so eventsToResponses assigns it
	// to the same window.
	private static long clamp(long time, long isi) {
		return Math.min(Math.max(time, 0), isi - 1);
	}

	// The reverse of eventsToResponses. For each pattern interval i it starts at i * isi and
	// writes a stimulus at onTime, an off event at offTime, the responses' presses, and any error
	// or interrupt. For example, with isi 2000, onTime 100 and offTime 300, interval 1 gets its
	// stimulus at 2,100,000, its off event at 2,300,000, and a press of 50 at 2,150,000.
	public List<TestEvent> responsesToEvents(List<Response> responses) {
		TestPattern pattern = TestPattern.getForTest(this);
		long isi = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;
		long offTime = getOffTime() * 1000L;
		long time = 0;

		// isVisual picks the modality, so an AV test is written with the auditory event types.
		EventType off = isVisual() ? v_off : a_off;
		EventType target = isVisual() ? v_target : a_target;
		EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;

		// The capacity is only an estimate: one leading off event, two events per interval, and
		// one per response. A Response with several presses or flags adds more, and the list grows
		// to fit.
		List<TestEvent> testEvents = new ArrayList<TestEvent>(responses.size() + 2 * pattern.size() + 1);
		testEvents.add(new TestEvent(time, off)); // TestEvent uses absolute time rather than relative
		for (int i = 0; i < pattern.size(); i++) {
			testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i) ? target : nonTarget));
			testEvents.add(new TestEvent(time + offTime, off));

			// Responses past the pattern length are ignored, and a null entry produces an interval
			// with only its stimulus and off events.
			if (i < responses.size() && responses.get(i) != null) {
				Response r = responses.get(i);
				for (int responseTime : r.getTime())
					testEvents.add(new TestEvent(time + clamp(onTime + responseTime * 1000L, isi), response));
				// Written at the last tick of the interval so that reading the events back puts
				// the flag in this interval rather than the next.
				if (r.isError())
					testEvents.add(new TestEvent(time + isi - 1L, error));
				if (r.isInterrupt())
					testEvents.add(new TestEvent(time + isi - 1L, interrupt));
			}

			// Intervals are laid end to end, each exactly isi long, matching how eventsToResponses
			// advances its windows.
			time += isi;
		}
		return testEvents;
	}

	/**
	 * Return the first or second half of the test.
	 *
	 * @param half 0 for first half, 1 for second.
	 *
	 * @return The list of responses for the selected half.
	 */
	public List<Response> getHalf(int half) {
		// Rebuilds the responses from the events on each call; both halves are views of that fresh
		// list.
		List<Response> total = getResponses();
		// Integer division puts any odd entry in the second half: 5 responses split into 2 and 3.
		int midpoint = total.size() / 2;
		if (half == 0)
			return total.subList(0, midpoint);
		else if (half == 1)
			return total.subList(midpoint, total.size());
		else
			throw new IllegalArgumentException("half must be 0 or 1: got " + half);
	}

	// Returns consecutive slices of blockLength responses, and the last slice may be shorter. For
	// example, 10 responses with a block length of 4 give slices [0,4), [4,8) and [8,10).
	public Iterator<List<Response>> blocks() {
		return new Iterator<List<Response>>() {

			private int block = 0;
			private final int blockLength;
			private final List<Response> total;

			{
				// Block length and responses are captured once when the iterator is created, so
				// later calls to setEvents do not change an iteration already under way.
				blockLength = getBlockLength();
				total = getResponses();
			}

			public boolean hasNext() {
				// A block length of zero or less yields no blocks instead of looping without end.
				return blockLength > 0 && block * blockLength < total.size();
			}

			public List<Response> next() {
				if (!hasNext()) throw new NoSuchElementException("No block #" + block);
				// The block counter advances before the bounds are used, and hi is capped at the
				// list size so the final slice can be short.
				int lo = block++ * blockLength, hi = Math.min(total.size(), lo + blockLength);
				return total.subList(lo, hi);
			}

			public void remove() {
				throw new UnsupportedOperationException("Can't remove blocks from the raw data.");
			}
		};
	}

	/**
	 * Return the error vectors of the entire test.
	 *
	 * @param anticipatoryTime Anticipatory time threshhold.
	 *
	 * @return a List of Sets of Types
	 */
	public List<EnumSet<Response.Type>> getTypes(int anticipatoryTime) {
		// Produces one EnumSet per response, in interval order, from Response.errors with the
		// anticipatory threshold and whether that interval is a target.
		final TestPattern pattern = TestPattern.getForTest(this);
		final List<EnumSet<Response.Type>> errs = new ArrayList<EnumSet<Response.Type>>();

		// The iterator gets the pattern and threshold as well, and after each next() it reports
		// through isPostCommission whether the response just returned gets the POSTCOMMISSION
		// flag.
		final PostCommissionIterator responses = new PostCommissionIterator(getResponses().iterator(), pattern, anticipatoryTime);
		int isi = 0;
		while (responses.hasNext()) {
			final Response r = responses.next();
			// isi counts the responses returned so far, so it must go up exactly once per next()
			// to stay aligned with pattern.isTarget.
			final EnumSet<Response.Type> e = r.errors(anticipatoryTime, pattern.isTarget(isi));
			if (responses.isPostCommission()) e.add(Response.Type.POSTCOMMISSION);
			errs.add(e);
			isi++;
		}
		return errs;
	}

	// Writes the field directly because calling setComments here would run the advice again and
	// recurse without end; each store helper follows the same rule.
	private static final void storeComments(TestInfo info, String comments) {
		info.comments = comments;
	}

	// Shared by every setter advice below, which differ only in the store helper and the unboxing.
	// The steps are: find the descriptor for the join point's signature, read the old value
	// through its getter, store the new value, then fire the change. The old value must be read
	// before the store, or the event would carry the new value twice. Without a descriptor the
	// value is still stored, but no event is fired.
	private static final void setCommentsAdvice(TestInfo info, String value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		// The descriptor comes from the method signature in the static join point, so each setter
		// needs its own join point naming the right setter.
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			// A property with no getter leaves previousValue null, and the event then reports null
			// as the old value.
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					// If the getter itself throws, the old value stays null and the store still
					// happens; an access failure is rethrown as RuntimeException, and then nothing
					// is stored.
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		// The cast expects the bean to be a TestInfo and the new value to be a String; every
		// setter passes this object and its own parameter, so both casts hold.
		storeComments((TestInfo) bean, (String) newValue);
		// Fired through the support object that BeanEventAspect provides for the bean, using the
		// descriptor's property name with the old and new values.
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeErrors(TestInfo info, List errors) {
		info.errors = errors;
	}

	// Same sequence as setCommentsAdvice; the new list is stored as given, without a copy.
	private static final void setErrorsAdvice(TestInfo info, List value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeErrors((TestInfo) bean, (List) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeFormat(TestInfo info, int format) {
		info.format = format;
	}

	// Same sequence as setCommentsAdvice; the boxed Integer is unboxed with Conversions.intValue
	// before the field is written.
	private static final void setFormatAdvice(TestInfo info, int value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeFormat((TestInfo) bean, Conversions.intValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeHeight(TestInfo info, double height) {
		info.height = height;
	}

	// Same sequence as setCommentsAdvice, with the descriptor already typed as PropertyDescriptor
	// and the value unboxed as a double.
	private static final void setHeightAdvice(TestInfo info, double height, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		PropertyDescriptor descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = descriptor.getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeHeight((TestInfo) bean, Conversions.doubleValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(descriptor.getName(), previousValue, newValue);
		}
	}

	private static final void storeIsi(TestInfo info, int isi) {
		info.isi = isi;
	}

	// Same sequence as setFormatAdvice; the interval length it stores scales both event
	// conversions.
	private static final void setIsiAdvice(TestInfo info, int value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeIsi((TestInfo) bean, Conversions.intValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeMedications(TestInfo info, List medications) {
		info.medications = medications;
	}

	// Same sequence as setCommentsAdvice; it replaces the list itself, so a null stored here makes
	// getMedications return null.
	private static final void setMedicationsAdvice(TestInfo info, List value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeMedications((TestInfo) bean, (List) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeOnTime(TestInfo info, int onTime) {
		info.onTime = onTime;
	}

	// Same sequence as setFormatAdvice, storing the stimulus onset used by both conversions.
	private static final void setOnTimeAdvice(TestInfo info, int value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeOnTime((TestInfo) bean, Conversions.intValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeOffTime(TestInfo info, int offTime) {
		info.offTime = offTime;
	}

	// Same sequence as setFormatAdvice, storing the stimulus off time that responsesToEvents uses.
	private static final void setOffTimeAdvice(TestInfo info, int value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeOffTime((TestInfo) bean, Conversions.intValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeSerial(TestInfo info, String serial) {
		info.serial = serial;
	}

	// Same sequence as setCommentsAdvice, storing a String.
	private static final void setSerialAdvice(TestInfo info, String value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeSerial((TestInfo) bean, (String) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeTester(TestInfo info, String tester) {
		info.tester = tester;
	}

	// Same sequence as setCommentsAdvice, storing a String.
	private static final void setTesterAdvice(TestInfo info, String value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeTester((TestInfo) bean, (String) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeVersion(TestInfo info, String version) {
		info.version = version;
	}

	// Same sequence as setCommentsAdvice, storing a String.
	private static final void setVersionAdvice(TestInfo info, String value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeVersion((TestInfo) bean, (String) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeTestType(TestInfo info, short type) {
		info.testType = type;
	}

	// Same sequence as setCommentsAdvice; the value is unboxed with Conversions.shortValue.
	private static final void setTestTypeAdvice(TestInfo info, short type, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeTestType((TestInfo) bean, Conversions.shortValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	// Stores nothing under its own name: true becomes VISUAL and false becomes AUDITORY in
	// testType.
	private static final void storeVisual(TestInfo info, boolean visual) {
		info.testType = (visual) ? VISUAL : AUDITORY;
	}

	// Same sequence as setCommentsAdvice; the old value comes from the visual property's getter,
	// while the store changes testType.
	private static final void setVisualAdvice(TestInfo info, boolean visual, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeVisual((TestInfo) bean, Conversions.booleanValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	private static final void storeWeight(TestInfo info, double weight) {
		info.weight = weight;
	}

	// Same sequence as setHeightAdvice, storing a double.
	private static final void setWeightAdvice(TestInfo info, double weight, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		PropertyDescriptor descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = descriptor.getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeWeight((TestInfo) bean, Conversions.doubleValue(newValue));
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(descriptor.getName(), previousValue, newValue);
		}
	}

	private static final void storeEvents(TestInfo info, List events) {
		info.events = events;
	}

	// Same sequence as setCommentsAdvice; both the public setEvents and storeResponses pass
	// through here.
	private static final void setEventsAdvice(TestInfo info, List value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		storeEvents((TestInfo) bean, (List) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}

	// Unlike the other helpers it writes no field: it converts the responses to events and calls
	// the public setEvents, which runs that property's own advice and event.
	private static final void storeResponses(TestInfo info, List responses) {
		info.setEvents(info.responsesToEvents(responses));
	}

	// Same sequence as setCommentsAdvice. The old value is read through getResponses, so it is
	// rebuilt from the current events and needs events to be non-null.
	private static final void setResponsesAdvice(TestInfo info, List value, BeanEventAspect aspect, BoundBean bean, Object newValue, AroundClosure closure, JoinPoint.StaticPart joinPoint) {
		Object descriptor = BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(aspect, (MethodSignature) joinPoint.getSignature());
		Object previousValue = null;
		Method readMethod;
		if (descriptor != null) {
			readMethod = ((PropertyDescriptor) descriptor).getReadMethod();
			if (readMethod != null) {
				try {
					previousValue = readMethod.invoke(bean);
				} catch (InvocationTargetException e) {} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		AroundClosure closureCopy = closure;
		// Runs the nested setEvents and its events change before this method fires the responses
		// change with the list the caller passed.
		storeResponses((TestInfo) bean, (List) newValue);
		if (descriptor != null) {
			BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).firePropertyChange(((PropertyDescriptor) descriptor).getName(), previousValue, newValue);
		}
	}
}
