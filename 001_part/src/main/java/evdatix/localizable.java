package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The message id format of a localizable data field. */
@Retention(RetentionPolicy.RUNTIME)
public @interface localizable { String value(); }
