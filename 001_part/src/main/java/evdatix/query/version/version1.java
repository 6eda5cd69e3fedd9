package evdatix.query.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import evdatix.wsdlName;

/** The default version of the types under evdatix.query. */
@wsdlName("urn:evdatix/query")
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
