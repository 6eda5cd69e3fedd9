package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The WSDL name of a version (its namespace), type, package or operation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface wsdlName { String value(); }
