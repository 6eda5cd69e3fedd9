package com.acme.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import evdatix.compatible;
import evdatix.displayName;
import evdatix.versionId;
import evdatix.wsdlName;

/** The second Acme version; it keeps everything of the first. */
@wsdlName("urn:acme/2.0")
@versionId("2.0")
@displayName("Acme 2.0")
@compatible({v1.class})
@Retention(RetentionPolicy.RUNTIME)
public @interface v2 {}
