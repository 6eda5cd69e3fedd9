package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A data object type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface data {}
