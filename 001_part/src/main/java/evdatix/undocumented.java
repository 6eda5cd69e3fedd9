package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A declaration left out of the documentation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface undocumented {}
