/** The built-in types as the service "evdatix". */
@evdatix.service(name = "evdatix", namespace = "urn:evdatix")
package evdatix;
