// Stand-in for the host runtime's unchecked exception.
package com.ibm.tscc.rtss.exception;

public class RTSSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RTSSRuntimeException(String message) {
		super(message);
	}

	public RTSSRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public RTSSRuntimeException(Throwable cause) {
		super(cause);
	}
}
