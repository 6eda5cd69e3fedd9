package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A data field that links to another object by key. */
@Retention(RetentionPolicy.RUNTIME)
public @interface link {}
