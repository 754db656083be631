// Stand-in for the host runtime's checked service exception.
package com.ibm.tscc.rtss.spif.exception;

public class SPIFException extends Exception {

	private static final long serialVersionUID = 1L;

	public SPIFException(String message, Throwable cause) {
		super(message, cause);
	}
}
