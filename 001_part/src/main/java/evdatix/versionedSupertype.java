package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The base class a type has in one version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionedSupertype { Class<? extends java.lang.annotation.Annotation> version(); Class<?> baseClass(); }
