package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The service a package or version-enclosing type belongs to. */
@Retention(RetentionPolicy.RUNTIME)
public @interface service { String name(); String namespace(); }
