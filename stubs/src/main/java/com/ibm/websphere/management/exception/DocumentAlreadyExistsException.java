// Stand-in for the application server's checked exception: a failure of a repository update or extract.
package com.ibm.websphere.management.exception;

public class DocumentAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentAlreadyExistsException(String message) {
		super(message);
	}
}
