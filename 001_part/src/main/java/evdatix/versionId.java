package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The version identifier of a version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface versionId { String value(); }
