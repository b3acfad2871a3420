/*
 * Adapts a Calendar value model for display as age text: reads go through convertFromSubject,
 * while setValue is routed through setValueBody0. That method applies the BeanEventAspect advice
 * only when the instance is a BoundBean, and otherwise calls the body directly. The body writes
 * nothing, so setting a value never changes the subject, though the advice may still fire a
 * property change.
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
import java.util.Calendar;

import org.aspectj.lang.reflect.MethodSignature;

@SuppressWarnings("serial")
public class AgeConverter
extends AbstractConverter {
    public AgeConverter( ValueModel subject ) {
	super( subject ) ;
    }

    /**
     * A null subject yields the empty string, not null. Any other value must be a Calendar or the
     * cast fails.
     */
    public Object convertFromSubject( Object calendar ) {
	if( calendar == null ) return "" ;
	else return " Age: "+SubjectInfo.ageString( (Calendar)calendar ) ;
    }

    /** Goes through the BeanEventAspect advice if this converter is a BoundBean. */
    public void setValue( Object obj ) { setValueBody0(this,obj); }
    
    private static final void setValueBody0( AgeConverter instance, Object obj ) {
	if( instance instanceof BoundBean ) {
	    setValueAdvice( BeanEventAspect.aspectOf(), (BoundBean)instance, obj,
		AgeConverter.ajc$tjp_0 ) ;
	} else {
	    setValueBody1(instance,obj) ;
	}
    }

    /** Runs setValue and fires a property change for the written property. */
    private static final void setValueAdvice( BeanEventAspect aspect, BoundBean bean,
					      Object obj,
					      org.aspectj.lang.JoinPoint.StaticPart part ) {
	// The old value is read before setValueBody1 runs; reading it afterwards would report the new
	// value as the old one. A failing getter leaves it null, while an access failure is rethrown
	// unchecked before anything is written.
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
	setValueBody1( (AgeConverter)bean, obj ) ;
	// No event is fired when no property matches the setValue signature.
	if( property != null ) {
	    BeanEventAspect.ajc$interFieldGetDispatch$data_BeanEventAspect$data_BoundBean$support(bean)
		.firePropertyChange( property.getName(), oldValue, obj ) ;
	}
    }

    /**
     * Describes the setValue execution join point. It is built once in the static block and passed
     * to the advice, which looks up the property from its signature.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart
	ajc$tjp_0 = null ;
    static {
	org.aspectj.runtime.reflect.Factory factory =
	    new org.aspectj.runtime.reflect.Factory(
		"AgeConverter.java",
		AgeConverter.class
	    ) ;
	ajc$tjp_0 = factory.makeSJP( "method-execution",
	    factory.makeMethodSig(
		"1", "setValue", "ui.AgeConverter",
		"java.lang.Object:", "string:",
		"", "void"
	    ), 23
	) ;
    }

    
    private static final void setValueBody1( AgeConverter ageConverter,
					     Object obj )
    /* setValue */
    {
    }
}
