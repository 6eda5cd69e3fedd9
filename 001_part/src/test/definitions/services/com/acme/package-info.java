/** The example's types as the service "acme" (the example itself names no service). */
@evdatix.service(name = "acme", namespace = "urn:acme")
package com.acme;
