package evdatix.reflect.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import evdatix.wsdlName;

/** The default version of the types under evdatix.reflect. */
@wsdlName("urn:evdatix/reflect")
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
