package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A String whose value is not shown. */
@Retention(RetentionPolicy.RUNTIME)
public @interface secret {}
