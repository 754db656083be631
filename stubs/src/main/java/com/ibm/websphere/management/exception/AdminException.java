// Stand-in for the application server's checked exception: a failure of the admin service.
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;
}
