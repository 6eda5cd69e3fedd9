package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A managed object that belongs to one session. */
@Retention(RetentionPolicy.RUNTIME)
public @interface sessionSpecific {}
