package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An enum that only holds constants and is not a type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface constants {}
