package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The privileges a method needs for each subclass of its object. */
@Retention(RetentionPolicy.RUNTIME)
public @interface subprivileges { subprivilege[] value(); }
