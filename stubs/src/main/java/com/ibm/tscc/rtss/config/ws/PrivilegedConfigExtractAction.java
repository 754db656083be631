// Stand-in for the host runtime's action that extracts a repository document.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.repository.ConfigRepository;

public class PrivilegedConfigExtractAction extends ShimPrivilegedExceptionAction {

	private final ConfigRepository _repository;
	private final String _uri;

	public PrivilegedConfigExtractAction(ConfigRepository repository, String uri) {
		_repository = repository;
		_uri = uri;
	}

	@Override
	protected Object run() throws Exception {
		return _repository.extract(_uri);
	}
}
