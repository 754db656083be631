// Stand-in for the host runtime's action that lists the documents directly inside a repository folder,
// the only depth and kind that the storage asks for.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.repository.ConfigRepository;

public class PrivilegedConfigListResourcesAction extends ShimPrivilegedExceptionAction {

	private final ConfigRepository _repository;
	private final String _path;

	public PrivilegedConfigListResourcesAction(ConfigRepository repository, String path, int depth, int type) {
		_repository = repository;
		_path = path;
	}

	@Override
	protected Object run() {
		return _repository.listResourceNames(_path);
	}
}
