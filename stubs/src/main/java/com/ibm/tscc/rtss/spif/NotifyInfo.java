// Stand-in for the host runtime's notification, carrying one update.
package com.ibm.tscc.rtss.spif;

import com.ibm.tscc.rtss.common.policy.BaseUpdate;

public class NotifyInfo {

	private final BaseUpdate _update;

	public NotifyInfo(BaseUpdate update) {
		_update = update;
	}

	public BaseUpdate getUpdate() {
		return _update;
	}
}
