package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A property (managed method or data field) that cannot be set. */
@Retention(RetentionPolicy.RUNTIME)
public @interface readonly {}
