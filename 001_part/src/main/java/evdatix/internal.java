package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A declaration that is not public. */
@Retention(RetentionPolicy.RUNTIME)
public @interface internal {}
