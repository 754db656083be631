// Stand-in for the host runtime's action that updates the repository in one call.
package com.ibm.tscc.rtss.config.ws;

import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;

public class PrivilegedConfigUpdateAction extends ShimPrivilegedExceptionAction {

	private final ConfigRepository _repository;
	private final DocumentContentSource[] _create;
	private final DocumentContentSource[] _modify;
	private final Document[] _delete;

	public PrivilegedConfigUpdateAction(ConfigRepository repository, DocumentContentSource[] create,
			DocumentContentSource[] modify, Document[] delete) {
		_repository = repository;
		_create = create;
		_modify = modify;
		_delete = delete;
	}

	@Override
	protected Object run() throws Exception {
		_repository.update(_create, _modify, _delete);
		return null;
	}
}
