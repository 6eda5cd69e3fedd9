package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The privilege a method, parameter or property needs; "dynamic" on a method: checked at run time. */
@Retention(RetentionPolicy.RUNTIME)
public @interface privilege { String value(); }
