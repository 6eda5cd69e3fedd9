package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A field, parameter or return value that may be unset. */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {}
