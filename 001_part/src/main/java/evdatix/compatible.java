package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The parent versions of a version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface compatible { Class<? extends java.lang.annotation.Annotation>[] value(); }
