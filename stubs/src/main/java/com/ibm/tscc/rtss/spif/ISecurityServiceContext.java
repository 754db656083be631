// Stand-in for the host runtime's security service context.
package com.ibm.tscc.rtss.spif;

public interface ISecurityServiceContext {
}
