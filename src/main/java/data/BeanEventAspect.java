package data;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Gives every BoundBean a PropertyChangeSupport and fires a property change around each setter.
 * The program is built with javac, so the beans call these members in the form ajc would weave.
 */
public class BeanEventAspect {
	/**
	 * One instance serves every bean; each setter call fetches it through aspectOf.
	 */
	private static final BeanEventAspect singleton = new BeanEventAspect();

	public static BeanEventAspect aspectOf() {
		return singleton;
	}

	/** The property whose write method the setter is, or null when the bean has none. */
	private PropertyDescriptor findProperty(MethodSignature setter) {
		try {
			// Setters pair with getters by bean rules. SubjectInfo.setName and getName make the
			// property "name". Prefs.setISI makes "ISI", because Introspector keeps a name whose
			// first two letters are capitals.
			for (PropertyDescriptor property : Introspector.getBeanInfo(setter.getDeclaringType())
					.getPropertyDescriptors()) {
				Method write = property.getWriteMethod();
				// Matched by the setter's name and parameter types, not by its parameter name.
				if (write != null && write.getName().equals(setter.getName())
						&& Arrays.equals(write.getParameterTypes(), setter.getParameterTypes())) {
					return property;
				}
			}
		} catch (IntrospectionException e) {
			// no bean information: the setter writes silently
		}
		return null;
	}

	/**
	 * Gives static access to the private findProperty.
	 */
	public static PropertyDescriptor ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(
			BeanEventAspect aspect, MethodSignature setter) {
		return aspect.findProperty(setter);
	}

	// ************ the support field introduced on BoundBean ************

	/**
	 * The around advice of a bound setter: reads the old value, lets the assignment proceed and
	 * fires a property change when the bean has the property.
	 */
	static void aroundSetter(BoundBean bean, Object newValue, BeanEventAspect aspect, JoinPoint.StaticPart joinPoint,
			Runnable proceed) {
		PropertyDescriptor descriptor = aspect.findProperty((MethodSignature) joinPoint.getSignature());
		Object oldValue = null;
		Method readMethod;
		// The old value must be read before proceed runs. Afterwards the getter returns the new
		// value, so no change would be seen.
		if (descriptor != null && (readMethod = descriptor.getReadMethod()) != null) {
			try {
				oldValue = readMethod.invoke(bean);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		// The assignment runs even when the setter matches no property; only the event is left
		// out.
		proceed.run();
		if (descriptor != null) {
			// PropertyChangeSupport fires nothing when the old and new values are equal and not
			// null, so setting the same value again is silent. The new value is the setter's
			// argument, not what the getter returns afterwards.
			ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean)
					.firePropertyChange(descriptor.getName(), oldValue, newValue);
		}
	}

	/**
	 * Must run in each bean's constructor before any setter or listener method, since they all
	 * read this field. The bean becomes the source of every event.
	 */
	public static void ajc$interFieldInit$data_BeanEventAspect$data_BoundBean$support(BoundBean bean) {
		bean.ajc$interFieldSet$data_BeanEventAspect$data_BoundBean$support(new PropertyChangeSupport(bean));
	}

	public static PropertyChangeSupport ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(
			BoundBean bean) {
		return bean.ajc$interFieldGet$data_BeanEventAspect$data_BoundBean$support();
	}

	// ************ the listener methods introduced on BoundBean ************

	public static void ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(BoundBean bean,
			PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).addPropertyChangeListener(listener);
	}

	/**
	 * A named listener hears only changes of that property name, e.g. "ISI" for Prefs.setISI.
	 */
	public static void ajc$interMethod$data_BeanEventAspect$data_BoundBean$addPropertyChangeListener(BoundBean bean,
			String name, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).addPropertyChangeListener(name,
				listener);
	}

	public static void ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(
			BoundBean bean, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).removePropertyChangeListener(
				listener);
	}

	public static void ajc$interMethod$data_BeanEventAspect$data_BoundBean$removePropertyChangeListener(
			BoundBean bean, String name, PropertyChangeListener listener) {
		ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean).removePropertyChangeListener(
				name, listener);
	}
}
