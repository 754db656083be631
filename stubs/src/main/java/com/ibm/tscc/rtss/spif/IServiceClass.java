// Stand-in for the host runtime's marker of a service class.
package com.ibm.tscc.rtss.spif;

public interface IServiceClass {
}
