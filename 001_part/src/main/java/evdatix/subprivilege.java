package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One privilege of @subprivileges. */
@Retention(RetentionPolicy.RUNTIME)
public @interface subprivilege { String className(); String privilegeId(); }
