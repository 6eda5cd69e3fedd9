/*
 * Unchecked exception that keeps its message in a public reason field, which toString prints after
 * the class's simple name.
 */
package com.vmware.mks;

public class AuthdException extends RuntimeException {

	public String reason;

	public AuthdException(String reason) {
		this(reason, null);
	}

	public AuthdException(String reason, Throwable t) {
		super(reason, t);
		this.reason = reason;
	}

	public String toString() {
		return String.format("%s: %s", AuthdException.class.getSimpleName(), reason);
	}
}
