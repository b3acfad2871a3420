package data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a setter whose changes are announced to property change listeners. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface bound {
}
