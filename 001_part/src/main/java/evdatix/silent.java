package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A data field that is not logged. */
@Retention(RetentionPolicy.RUNTIME)
public @interface silent {}
