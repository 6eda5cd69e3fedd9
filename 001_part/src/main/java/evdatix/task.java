package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A managed method that runs as a task. */
@Retention(RetentionPolicy.RUNTIME)
public @interface task {}
