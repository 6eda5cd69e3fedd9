package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A declaration that is internal before the given version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface internalBefore { Class<? extends java.lang.annotation.Annotation> value(); }
