/*
 * Converts between a Calendar value model and the Date a date field edits, and normalizes the
 * entered year on writes. Writes pass through setValueBody0, which applies the BeanEventAspect
 * property-change advice only when the instance is a BoundBean. setValueBody1 moves years below
 * 100 into the last century, adjusts out-of-range birth dates after warning the user in a dialog,
 * and stores the result in the subject.
 */
package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import data.BeanEventAspect;
import data.BoundBean;
import data.SubjectInfo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * Converts between a Calendar subject and the Date
 * shown in a date field.
 */
@SuppressWarnings("serial")
public class CalendarConverter
extends AbstractConverter {
    /**
     * Simple date format, eg. MM/dd/yyyy.
    */
    public static final String SIMPLE_DATE = "MM/dd/yyyy" ;

    public CalendarConverter( ValueModel calendar ) {
	super(calendar) ;
    }

    /**
     * Null stays null; otherwise the subject must be a Calendar.
     */
    public Object convertFromSubject( Object calendar ) {
	if( calendar == null ) return null ;
	else return ((Calendar) calendar).getTime() ;
    }

    /** Goes through the BeanEventAspect advice if this converter is a BoundBean. */
    public void setValue( Object obj ) { setValueBody0(this,obj); }
    
    private static final void setValueBody0( CalendarConverter instance,
					     Object obj ) {
	if( instance instanceof BoundBean ) {
	    setValueAdvice( BeanEventAspect.aspectOf(), (BoundBean)instance, obj,
		CalendarConverter.ajc$tjp_0 ) ;
	} else {
	    setValueBody1(instance,obj) ;
	}
    }

    /** Runs setValue and fires a property change for the written property. */
    private static final void setValueAdvice( BeanEventAspect aspect, BoundBean bean,
					      Object obj,
					      org.aspectj.lang.JoinPoint.StaticPart part ) {
	// The old value is read before setValueBody1 writes, so the event carries both the previous
	// and the new value. Without a readable property the old value is null.
	PropertyDescriptor property = (PropertyDescriptor)
	    BeanEventAspect.ajc$inlineAccessMethod$data_BeanEventAspect$data_BeanEventAspect$findProperty(
		aspect, (MethodSignature)part.getSignature() ) ;
	Object oldValue = null ;
	Method readMethod ;
	if( property != null && (readMethod = property.getReadMethod()) != null ) {
	    try {
		oldValue = readMethod.invoke( bean ) ;
	    } catch( InvocationTargetException e ) {
		// the old value stays null
	    } catch( IllegalAccessException e ) {
		throw new RuntimeException(e) ;
	    }
	}
	setValueBody1( (CalendarConverter)bean, obj ) ;
	if( property != null ) {
	    BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean)
		.firePropertyChange( property.getName(), oldValue, obj ) ;
	}
    }

    private static org.aspectj.lang.JoinPoint.StaticPart
	ajc$tjp_0 = null ;
    static {
	org.aspectj.runtime.reflect.Factory factory =
	    new org.aspectj.runtime.reflect.Factory(
		"CalendarConverter.java",
		CalendarConverter.class
	    ) ;
	ajc$tjp_0 = factory.makeSJP( "method-execution",
	    factory.makeMethodSig(
		"1", "setValue", "ui.CalendarConverter",
		"java.lang.Object:", "date:",
		"", "void"
	    ), 28
	) ;
    }

    
    private static final void setValueBody1( CalendarConverter calendarConverter,
					     Object obj )
    /* setValue */
    {
	Calendar calendar = null ;
	if( obj != null ) {
	    // The current year is read before setTime replaces the calendar's time, so thisYear is
	    // today's year, not the entered one.
	    calendar = Calendar.getInstance() ;
	    int thisYear = calendar.get(Calendar.YEAR) ;
	    calendar.setTime( (Date)obj ) ;
	    // A two-digit year is moved into the last hundred years.
	    int theirBirthYear = calendar.get(Calendar.YEAR) ;
	    if( theirBirthYear < 100 ) {
		// Maps the year into the hundred years before thisYear, keeping the same last two digits.
		// With thisYear 2024, an entered 85 gives ((85-2024)%100+100)%100 = 61, and 61-100+2024 =
		// 1985. An entered 24 gives 0-100+2024 = 1924, so the current two digits go back a full
		// century.
		calendar.set( Calendar.YEAR,
		    ((theirBirthYear-thisYear)%100+100)%100 - 100 + thisYear
		);
	    }

	    // Ages over 102 or below zero, such as a future date, are caught after the two-digit step.
	    if( SubjectInfo.getAge(new GregorianCalendar(),calendar) > 102
	     || SubjectInfo.getAge(new GregorianCalendar(),calendar) < 0 ) {
		SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE) ;
		JOptionPane.showMessageDialog(null, "This birth date, '"+
		sdf.format(calendar.getTime())+"' does not appear to be correct and will be adjusted.",
		"Invalid birth date", JOptionPane.INFORMATION_MESSAGE);
		// Applies the same mapping to the original year. With thisYear 2024, an entered 2030 gives
		// (6+100)%100-100+2024 = 1930. The dialog above shows the date before this change.
		calendar.set( Calendar.YEAR,
		    ((theirBirthYear-thisYear)%100+100)%100 - 100 + thisYear
		);
	    }
	}
	// A null input clears the subject, since calendar is still null.
	calendarConverter.subject.setValue( calendar ) ;
    }
}
