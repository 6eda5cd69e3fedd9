package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A managed object type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface managed {}
