package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An array that is a set. */
@Retention(RetentionPolicy.RUNTIME)
public @interface set {}
