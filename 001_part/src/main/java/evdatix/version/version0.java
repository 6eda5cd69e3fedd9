package evdatix.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import evdatix.wsdlName;

/** The root version: the version of the built-in types. */
@wsdlName("urn:evdatix")
@Retention(RetentionPolicy.RUNTIME)
public @interface version0 {}
