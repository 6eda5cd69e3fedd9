package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The services whose managed objects a version supports. */
@Retention(RetentionPolicy.RUNTIME)
public @interface supportsManagedObjectsOf { String[] value(); }
