package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The base classes a type has in earlier versions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionedSupertypes { versionedSupertype[] value(); }
