// Stand-in for the host runtime's base of privileged actions: runAsSystem runs the action and wraps
// any exception in a PrivilegedActionException whose cause is the original.
package com.ibm.tscc.rtss.config.ws;

import java.security.PrivilegedActionException;

public abstract class ShimPrivilegedExceptionAction {

	protected abstract Object run() throws Exception;

	public Object runAsSystem() throws PrivilegedActionException {
		try {
			return run();
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		}
	}
}
