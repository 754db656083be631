// Stand-in for the host runtime's base class of updates.
package com.ibm.tscc.rtss.common.policy;

public class BaseUpdate {
}
