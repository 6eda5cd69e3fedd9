package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A data field whose object can be linked to by its key. */
@Retention(RetentionPolicy.RUNTIME)
public @interface linkable {}
