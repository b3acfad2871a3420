package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import data.Units;

// Todo: add units to the name of this class.
public class UnitsConverter extends AbstractConverter
{
    private final double factor;

    /**
     * The factor is the number of subject units (kg or cm) in one target unit. If units.toKG(1.0)
     * is 0.4536, then 10 kg displays as about 22.05.
     */
    private UnitsConverter(ValueModel subject, double factor)
    {
        super(subject);
        this.factor = factor;
    }
    
    /**
    ** Create a converter that converts from KG to actual units.
    ** target might be pounds, or KG.
    */
    public static UnitsConverter fromKG(ValueModel subject, Units units)
    {
        return new UnitsConverter(subject, units.toKG(1.0));
    }
    
    public static UnitsConverter fromCM(ValueModel subject, Units units)
    {
        return new UnitsConverter(subject, units.toCM(1.0));
    }

    /**
    ** Convert from subject value (Kilograms) to target units. 
    */
    public Object convertFromSubject(Object si)
    {
        // Null passes through unchanged in both directions. A value that is not a Number throws
        // ClassCastException.
        if (si == null) return null;
        return ((Number)si).doubleValue() / factor;
    }

    /**
    ** Convert from target units to KG.
    */
    public void setValue(Object number)
    {
        Double si = null;
        if (number != null)
            si = ((Number)number).doubleValue() * factor;
        
        subject.setValue(si);
    }
}
