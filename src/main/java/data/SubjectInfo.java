package data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * A person who takes tests. Persistent (SubjectInfo.hbm.xml) and bound, so that a
 * PresentationModel sees every change made through the setters.
 */
public class SubjectInfo implements BoundBean {
	// 0 until the subject is saved
	private long subjectid;
	private int subject;
	private String firstName;
	private String middleName;
	private String lastName;
	private int group;
	private Calendar birthDate;
	private boolean male;
	/**
	 * Changes made through getSessions or getCustomFields fire no event; only the setters do.
	 * setCustomFields keeps the given map itself.
	 */
	private Set<SessionInfo> sessions = new HashSet<SessionInfo>();
	private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

	/**
	 * Hibernate creates loaded subjects through this constructor too, so they also get change
	 * support.
	 */
	public SubjectInfo() {
		// The change support must exist before any setter runs.
		BeanEventAspect.ajc$interFieldInit$data_BeanEventAspect$data_BoundBean$support(this);
	}

	public long getId() {
		return subjectid;
	}

	public int getSubject() {
		return subject;
	}

	public void setSubject(int subject) {
		setAdvice(this, Conversions.intObject(subject), BeanEventAspect.aspectOf(), setSubjectJoinPoint);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		setAdvice(this, firstName, BeanEventAspect.aspectOf(), setFirstNameJoinPoint);
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		setAdvice(this, middleName, BeanEventAspect.aspectOf(), setMiddleNameJoinPoint);
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		setAdvice(this, lastName, BeanEventAspect.aspectOf(), setLastNameJoinPoint);
	}

	/** The whole name, "first middle last", leaving out the parts that are not set. */
	public String getName() {
		// Null and empty parts are skipped, so with only first and last set, e.g. "A C", one space
		// joins them.
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { firstName, middleName, lastName }) {
			if (part != null && part.length() > 0) {
				if (name.length() > 0) name.append(' ');
				name.append(part);
			}
		}
		return name.toString();
	}

	/**
	 * Splits a whole name on white space: the first word is the first name, the last word the last
	 * name and any words between the middle name. A single word is the last name.
	 */
	public void setName(String name) {
		// Fires a single "name" event, so listeners of firstName, middleName or lastName hear
		// nothing. The new value is the argument as given: setName(" A  C ") fires " A  C ",
		// though getName then returns "A C".
		setAdvice(this, name, BeanEventAspect.aspectOf(), setNameJoinPoint);
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		setAdvice(this, Conversions.intObject(group), BeanEventAspect.aspectOf(), setGroupJoinPoint);
	}

	public Calendar getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Calendar birthDate) {
		setAdvice(this, birthDate, BeanEventAspect.aspectOf(), setBirthDateJoinPoint);
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(boolean male) {
		setAdvice(this, Conversions.booleanObject(male), BeanEventAspect.aspectOf(), setMaleJoinPoint);
	}

	/** The subject's sessions; Hibernate keeps them from each session's subject. */
	public Set<SessionInfo> getSessions() {
		return sessions;
	}

	public Map<FieldDef, String> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Map<FieldDef, String> customFields) {
		setAdvice(this, customFields, BeanEventAspect.aspectOf(), setCustomFieldsJoinPoint);
	}

	/** Age in years now; NaN without a birth date. */
	public double getAge() {
		return getAge(new GregorianCalendar(), birthDate);
	}

	/** Age in years at the given time; NaN without a birth date. */
	public double getAge(Calendar at) {
		return getAge(at, birthDate);
	}

	/**
	 * Age in years at now: whole years since the last birthday before now, plus the part of the
	 * year to the next one that has passed. Negative when birth is after now.
	 */
	public static double getAge(Calendar now, Calendar birth) {
		if (now == null || birth == null) return Double.NaN;
		// Worked number: 10 years plus 184 of the 365 days to the next birthday gives about
		// 10.504.
		int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		Calendar birthday = birthday(birth, years);
		// Before this year's birthday the year difference is one too many, so it steps back one
		// year.
		if (birthday.after(now)) {
			birthday = birthday(birth, --years);
		}
		long start = birthday.getTimeInMillis();
		long end = birthday(birth, years + 1).getTimeInMillis();
		// end - start is one whole year in ms (365 or 366 days), never zero.
		return years + (double) (now.getTimeInMillis() - start) / (end - start);
	}

	// The birth date moved on by whole years (29 February falls on 28 February when needed)
	private static Calendar birthday(Calendar birth, int years) {
		Calendar birthday = (Calendar) birth.clone();
		birthday.add(Calendar.YEAR, years);
		return birthday;
	}

	/** An age in years as whole years and months, e.g. "7 years, 3 months"; "" for NaN. */
	public static String ageString(double age) {
		if (Double.isNaN(age)) return "";
		// Floors to whole months: 7.26 years is 87.12 months, so 87, shown as "7 years, 3 months".
		int months = (int) Math.floor(age * 12);
		int years = months / 12;
		months %= 12;
		return years + (years == 1 ? " year, " : " years, ") + months + (months == 1 ? " month" : " months");
	}

	/** The age now of someone born at birth. */
	public static String ageString(Calendar birth) {
		return ageString(getAge(new GregorianCalendar(), birth));
	}

	/** Saved subjects are equal when they are the same row; unsaved ones only to themselves. */
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		// The subjectid != 0 test keeps two unsaved subjects from being equal to each other.
		return other instanceof SubjectInfo && subjectid != 0 && subjectid == ((SubjectInfo) other).subjectid;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id as Long.hashCode does, so every unsaved subject hashes to 0.
		return (int) (subjectid ^ (subjectid >>> 32));
	}

	// BoundBean support field introduced by BeanEventAspect
	public transient PropertyChangeSupport ajc$interField$data_BeanEventAspect$data_BoundBean$support;

	public PropertyChangeSupport ajc$interFieldGet$data_BeanEventAspect$data_BoundBean$support() {
		return ajc$interField$data_BeanEventAspect$data_BoundBean$support;
	}

	public void ajc$interFieldSet$data_BeanEventAspect$data_BoundBean$support(PropertyChangeSupport support) {
		ajc$interField$data_BeanEventAspect$data_BoundBean$support = support;
	}

	// ajc synthesis for the setter point-cut

	private static final JoinPoint.StaticPart setSubjectJoinPoint, setFirstNameJoinPoint, setMiddleNameJoinPoint,
			setLastNameJoinPoint, setNameJoinPoint, setGroupJoinPoint, setBirthDateJoinPoint, setMaleJoinPoint,
			setCustomFieldsJoinPoint;

	static {
		Factory factory = new Factory("SubjectInfo.java", SubjectInfo.class);
		setSubjectJoinPoint = setter(factory, "setSubject", "int", "subject", 51);
		setFirstNameJoinPoint = setter(factory, "setFirstName", "java.lang.String", "firstName", 59);
		setMiddleNameJoinPoint = setter(factory, "setMiddleName", "java.lang.String", "middleName", 67);
		setLastNameJoinPoint = setter(factory, "setLastName", "java.lang.String", "lastName", 75);
		setNameJoinPoint = setter(factory, "setName", "java.lang.String", "name", 96);
		setGroupJoinPoint = setter(factory, "setGroup", "int", "group", 104);
		setBirthDateJoinPoint = setter(factory, "setBirthDate", "java.util.Calendar", "birthDate", 112);
		setMaleJoinPoint = setter(factory, "setMale", "boolean", "male", 120);
		setCustomFieldsJoinPoint = setter(factory, "setCustomFields", "java.util.Map", "customFields", 133);
	}

	private static JoinPoint.StaticPart setter(Factory factory, String name, String type, String parameter, int line) {
		// Types are given as binary names because findProperty compares them with the real
		// parameter classes.
		return factory.makeSJP("method-execution", factory.makeMethodSig("1", name, "data.SubjectInfo", type + ":",
				parameter + ":", "", "void"), line);
	}

	// One advice serves every setter, which its join point tells apart.
	private static final void setAdvice(SubjectInfo bean, Object newValue, BeanEventAspect aspect,
			JoinPoint.StaticPart joinPoint) {
		// The assignment runs inside aroundSetter, after the old value has been read through the
		// getter.
		BeanEventAspect.aroundSetter(bean, newValue, aspect, joinPoint, () -> assign(bean, joinPoint, newValue));
	}

	@SuppressWarnings("unchecked")
	private static final void assign(SubjectInfo bean, JoinPoint.StaticPart joinPoint, Object value) {
		// The value is stored as given; nothing checks range or null.
		if (joinPoint == setSubjectJoinPoint) bean.subject = Conversions.intValue(value);
		else if (joinPoint == setFirstNameJoinPoint) bean.firstName = (String) value;
		else if (joinPoint == setMiddleNameJoinPoint) bean.middleName = (String) value;
		else if (joinPoint == setLastNameJoinPoint) bean.lastName = (String) value;
		else if (joinPoint == setGroupJoinPoint) bean.group = Conversions.intValue(value);
		else if (joinPoint == setBirthDateJoinPoint) bean.birthDate = (Calendar) value;
		else if (joinPoint == setMaleJoinPoint) bean.male = Conversions.booleanValue(value);
		else if (joinPoint == setCustomFieldsJoinPoint) bean.customFields = (Map<FieldDef, String>) value;
		else if (joinPoint == setNameJoinPoint) {
			// Splitting "" gives one empty word, which n counts as none; null gives no words. "A B
			// C D" gives first A, middle "B C" and last D. "C" sets only the last name, and "" or
			// null clears all three.
			String[] words = value == null ? new String[0] : ((String) value).trim().split("\\s+");
			int n = words.length == 1 && words[0].length() == 0 ? 0 : words.length;
			bean.firstName = n > 1 ? words[0] : null;
			bean.middleName = null;
			for (int i = 1; i < n - 1; i++) {
				bean.middleName = bean.middleName == null ? words[i] : bean.middleName + " " + words[i];
			}
			bean.lastName = n > 0 ? words[n - 1] : null;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this, listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(this, name,
				listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this,
				listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		BeanEventAspect.ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(this, name,
				listener);
	}
}
