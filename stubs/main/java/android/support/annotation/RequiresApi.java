/*
 * Stand-in for the Android support library's @RequiresApi (com.android.support:support-annotations):
 * records the lowest API level the annotated code needs. It has no effect at run time.
 */
package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface RequiresApi {

    // The support library also has value(), and both have a default of 1. Here api must be given.
    int api();
}
