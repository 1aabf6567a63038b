/*
 * Stand-in for the Android support library's @Nullable annotation, which no registry here serves.
 * It only marks a value that may be null.
 */
package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
