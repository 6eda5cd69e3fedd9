package com.acme.bad;

import com.acme.version.v1;

import evdatix.wsdlName;

/** Takes the schema name of com.acme.Color. */
@v1 @wsdlName("ComAcmeColor")
public class Paint {
}
