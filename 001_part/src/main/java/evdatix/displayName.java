package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The display name of a version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface displayName { String value(); }
