/** The language's own package: its built-in types belong to the service "evdatix". */
@service(name = "evdatix", namespace = "urn:evdatix")
package evdatix;
