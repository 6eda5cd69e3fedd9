package com.acme.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/** The first Acme version. */
@wsdlName("urn:acme/1.0")
@versionId("1.0")
@displayName("Acme 1.0")
@Retention(RetentionPolicy.RUNTIME)
public @interface v1 {}
