package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An array that is an ordered list. */
@Retention(RetentionPolicy.RUNTIME)
public @interface list {}
